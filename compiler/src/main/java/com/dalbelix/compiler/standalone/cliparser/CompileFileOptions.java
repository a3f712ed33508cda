/*
 * Holds the flags of the compileFile command as JCommander binds them: an optional positional
 * file, reading from stdin, link, output format, serialize target, stage and lifetime. Stage text
 * is validated and then converted to a Stage. After parsing, findConstraintViolations checks that
 * the flags fit together.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.dalbelix.common.jcommander.StringOptionConverter;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.Stage;
import com.dalbelix.datastructure.Option;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

@Parameters(commandDescription="Compile a single file.")
public class CompileFileOptions extends CommandOptions {
	@Override public CliParser.Command asEnum() { return CliParser.Command.COMPILE_FILE; }	
    @Parameter(names = "-link", description = "Run the linker to generate an execution graph.")
    public boolean link = false;

    /**
     * Positional arguments collect in this list; getFile asserts there is at most one, which
     * findConstraintViolations checks first.
     */
    @Parameter(description="[file]")
    private List<String> _fileRaw = new LinkedList<String>();
    public Optional<String> getFile() {
    	assert _fileRaw != null;
    	assert _fileRaw.size() == 0 || _fileRaw.size() == 1;
    	if (_fileRaw.size() == 0) return Optional.empty();
    	return Optional.of(_fileRaw.get(0));
    }
    
    @Parameter(names = "-stdin", description = "Read input program from standard input.")
    private boolean _stdin = false;
    
	@Parameter(names = "-serialize", description = "Serialize protobuf ouput to a file.(Requires -ouputFormat proto.)", converter=StringOptionConverter.class)
	public Optional<String> serializeFile = Optional.empty();

    public static enum OutputFormat {
        LOGIQL,
        PROTO, 
        XML;
        /**
         * Prints as lower case, for example PROTO becomes proto.
         */
        public String toString() {
            return name().toLowerCase();
        }
    }
    
    @Parameter(names = "-outputFormat", description = "Output format: logiql, proto, or xml.")
    public OutputFormat outputFormat = OutputFormat.LOGIQL;
    
    /**
     * Only INITIAL and FINAL are accepted; an unknown name or any other stage raises a
     * ParameterException, which parseOptions returns as an error message.
     */
    public static class StageValidator implements IParameterValidator {
        @Override
        public void validate(String name, String value) throws ParameterException {
            Option<Stage> optStage = Stage.fromString(value);
            if (optStage.isSome()) {
                Stage stage = optStage.unwrap();
                if ((stage == Stage.INITIAL) ||
                    (stage == Stage.FINAL)) {
                    return;
                }
            }
            throw new ParameterException("The given run stage " + value + " is not valid.");
        }
    }
    
    public static class StageConverter implements IStringConverter<Stage> {
        public Stage convert(String value) {
            // The validator has already rejected unknown names, so unwrap is reached only for a
            // name that Stage.fromString recognizes.
            return Stage.fromString(value).unwrap();
        }
    };
    
    @Parameter(names = "-stage", validateWith=StageValidator.class, converter=StageConverter.class)
    public Stage stage = Stage.FINAL;

    @Parameter(names = "-lifetime")
    public Lifetime lifetime = Lifetime.DATABASE;

    
    Optional<String> findConstraintViolations(MainOptions mopts) {
    	assert _fileRaw != null;
    	if (_fileRaw.size() > 1) 
    		return Optional.of(
    				"compileFile requires precisely at most one file argument, "
    					+ "but " + _fileRaw.size() + " " + _fileRaw + " found."
    				);
		// The XOR requires exactly one input source: -stdin alone or a file alone passes, while
		// both together or neither fails.
		if (!(_stdin ^ getFile().isPresent())) return Optional.of("Exactly one of -stdin and or a file is required.");
		// For example, -serialize out.bin with the default logiql format is rejected.
		if (serializeFile.isPresent() && outputFormat != OutputFormat.PROTO)
			return Optional.of("Option -serialize requires -outputFormat proto.");
        return Optional.empty();
    }

}
