/*
 * Runs one compiler front-end test: it reads options, compiles either a single logic file or a
 * separate-compilation project while capturing everything printed to standard output, and records
 * each mismatch with the test specification in a TestResult. executeTest and
 * executeSeparateCompilationTest both call parseOptions first, because compile reads the file,
 * block, transaction and version fields that parseOptions sets. compareExpectedAndThrown matches
 * expected and thrown problems, once per severity. findExpectedOutputClauses then checks the
 * captured text and an XML rendering of the compiled protobuf. Flags are only ever set to true, so
 * parsing options a second time adds to the earlier flags rather than clearing them.
 */
package com.dalbelix.BloxTestDriver;

import com.google.protobuf.Message;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.CompilationUtils;
import com.dalbelix.compiler.CompilerInvocation;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.InMemoryPredicateInfoTable;
import com.dalbelix.compiler.Input;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacyInput;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.LogicSort;
import com.dalbelix.compiler.Main;
import com.dalbelix.compiler.MultiResult;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.ProtoBufConversion;
import com.dalbelix.compiler.ProtoBufResult;
import com.dalbelix.compiler.ProtoBufXML;
import com.dalbelix.compiler.RegularWorkspaceReaderSet;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.WorkspaceReaderSet;
import com.dalbelix.compiler.WorkspaceReaders;
import com.dalbelix.compiler.standalone.SeparateCompilationDriver;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.compiler.util.Libraries;
import com.dalbelix.connect.WorkspaceReader;
import com.dalbelix.datastructure.Option;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class FrontendTestCase {
	private String program;
	private String file;
	private boolean isTransaction = false;
	private boolean isBlock = false;
    private boolean isQuery = false;
    private boolean _link = false;
    /**
     * Filled by processProblems with converted problems, keeping errors and warnings in separate
     * lists.
     */
    private List<Problem> _linkErrorsList = new ArrayList<Problem>();
    private List<Problem> _linkWarningsList = new ArrayList<Problem>();
    /**
     * Language version passed to CompilerOptions and to the empty workspace readers in compile; it
     * starts as the compiler's own version and is replaced by a -version option.
     */
    private VersionNumber _version = Main.getVersion();

    protected TestResult executeTest(Libraries libraries,                            
                                     String[] compilerArgs, 
                                     TestDriver.TestSpecification expectedErrors, 
                                     boolean cleanUpAfterTest)
        throws IOException, WorkspaceReader.Exception
    {
        assert(libraries != null);
        assert(compilerArgs != null);
        assert(expectedErrors != null);

        // Must run before the file check and before compile, which read the fields it sets.
        parseOptions(compilerArgs);
		if (file == null)
			throw new Error("Must supply test file to run using -file");

		// compile prints each problem, so swapping System.out for an in-memory stream captures
		// that text as the output later searched for expected and unexpected clauses.
		PrintStream oldOut = System.out;
		ByteArrayOutputStream compileOut = new ByteArrayOutputStream();
		System.setOut(new PrintStream(compileOut));
		MultiResult<ProtoBufResult> mresult;

		try {
			mresult = compile(libraries);
		} catch (RuntimeException e) {
			// On a crash the captured text would otherwise be lost, so the real stream is restored
			// and the text echoed to it before rethrowing; the finally block restores it again,
			// which is harmless.
			System.setOut(oldOut);
			System.out.println(compileOut.toString());
			throw e;
		} finally {
			System.setOut(oldOut);
		}
        
        TestResult tr = new TestResult(compileOut.toString());
        boolean pass = true;
        Document doc = null;
        
        // &= does not short-circuit, so warnings, clauses and paths are still checked after an
        // error mismatch, and every failure is recorded in tr.
        pass = compareExpectedAndThrown(Problem.Severity.ERROR, expectedErrors, mresult.getErrors(), tr);
        pass &= compareExpectedAndThrown(Problem.Severity.WARNING, expectedErrors, mresult.getWarnings(), tr);
		
		// on successful compilation, build an XML view of the compile result
		// so that the specified xpath expressions can be checked against it

        if(mresult.success() && expectedErrors.paths.size() > 0) {
            // Only reached when compilation succeeded and the spec has XPath checks; otherwise doc
            // stays null and every path fails.
            ProtoBuf.CompileResult.Builder resultB = ProtoBuf.CompileResult.newBuilder();			
			
            for (ProtoBufResult pbr : mresult.getResults()) {
				ProtoBuf.CompilationUnitContainer.Builder container = ProtoBuf.CompilationUnitContainer.newBuilder();
				// A unit's code is SUCCESS when it has no warnings, WARNINGS with the unit plus
				// its problems, or ERRORS with its problems but no unit.
				if (pbr.success()) {
					container.setCompUnit((ProtoBuf.CompilationUnit) pbr.getProtoBuf().unwrap());
					if (pbr.getWarnings().isEmpty()) {
						container.setCode(ProtoBuf.CompilationUnitContainer.Code.SUCCESS);
					} else {
						container.setCode(ProtoBuf.CompilationUnitContainer.Code.WARNINGS);
						container.setProblems(
							ProtoBufConversion.convertProblems(pbr.getErrors(), pbr.getWarnings()));
					}
				} else {
					container.setCode(ProtoBuf.CompilationUnitContainer.Code.ERRORS);
					container.setProblems(
						ProtoBufConversion.convertProblems(pbr.getErrors(), pbr.getWarnings()));
				}				
                ProtoBuf.CompilationUnitContainer containerMsg = container.build();
				resultB.addOutputs(containerMsg);
			}
			
            ProtoBuf.CompileResult compileResult = resultB.build();
            // The XML form lets the spec's XPath expressions be evaluated through XPathUtils.
            doc = ProtoBufXML.convert(compileResult, "compilation-unit");
        }
        
        // iterate through output clauses to check that each is present in the 
        // compiler output. the clauses that are not present are stored in tr
		pass &= findExpectedOutputClauses(expectedErrors, doc, tr);
			
		tr.setSuccess(pass);
        return tr;
    }

    protected Map<String,TestResult> executeSeparateCompilationTest(SeparateCompilationDriver scd,
    															    Map<String,TestDriver.TestSpecification> expectedErrorMap,
                                                                    TestDriver.TestSpecification projectSpec,
                                                                    boolean destroy,
                                                                    String projectDir)
        throws WorkspaceReader.Exception, IOException, TestDriver.ErrorSpecFormatException
    {
		ByteArrayOutputStream compileOut = new ByteArrayOutputStream();

        // Project-level options are parsed once for the whole project; per-file specs only supply
        // expected problems, clauses and paths.
        parseOptions(projectSpec.opts);

        // Specs are read only when the driver reports no earlier errors; each is stored under its
        // file's absolute path, the key later looked up with each name from getFileNames.
        if(!scd.hasErrors()) {
            scd.parseProject();

            // store test specifications for all compile unit files of the project
            for(File testFile : scd.getFiles()) {
                // get absolute path as key into expectedErrorMap
                String fname = testFile.getAbsolutePath();

                TestDriver.TestSpecification fileSpec = TestDriver.parseCompilerSpecification(testFile);
                expectedErrorMap.put(fname, fileSpec);
            }
        }
        // Compilation still runs after a failed project parse when the driver is not set to stop
        // on error, so those results can be checked per file.
        if(scd.projectParseSucceeded() || !scd.stopOnError()) {
			PrintStream oldOut = System.out; 
            // Output is captured as in executeTest, with one buffer holding the whole project's
            // output.
            System.setOut(new PrintStream(compileOut));
			try {
                Arrays.asList(projectSpec.opts);
				scd.compileProject();
			} catch (RuntimeException e) {
					System.setOut(oldOut);
					System.out.println(compileOut.toString());
					throw e;
			} finally {
					System.setOut(oldOut);
			}
        }

        // iterate over all project files and verify that the errors and warnings
        // that were expected during compilation were indeed thrown by the compiler,
        // gathering all problems rather than stopping at the first one.
        boolean pass = true;
        Map<String,TestResult> trMap = new LinkedHashMap<String,TestResult>();
        List<ProtoBuf.CompilationUnit> compUnits = new ArrayList<ProtoBuf.CompilationUnit>();
        for(String name : scd.getFileNames()) {
            // Every file's TestResult gets the full project output, so a clause check passes if
            // the text appears anywhere in the project's output.
            TestResult tr = new TestResult(compileOut.toString());
            TestDriver.TestSpecification expectedErrors = expectedErrorMap.get(name);
			// lpass decides only this file's result.
			boolean lpass = true;
			
            // check if all compilation errors were expected
            lpass &= compareExpectedAndThrown(Problem.Severity.ERROR, expectedErrors, scd.getCompilationErrors(name), tr);
            // same for warnings
            lpass &= compareExpectedAndThrown(Problem.Severity.WARNING, expectedErrors, scd.getCompilationWarnings(name), tr);

            // skip xpath tests for separate compilation manifest
            if(!name.equals(scd.getProjectFile().getAbsolutePath())) {
				// When no unit is present, doc stays null and every XPath in this file's spec
				// fails.
				Option<ProtoBuf.CompilationUnit> cu = scd.getProtoBuf(name);
                Document doc = null;
                if(cu.isSome() && expectedErrors.paths.size() > 0) {
                    doc = ProtoBufXML.convert(cu.unwrap(), "compilation-unit");
                }
                lpass &= findExpectedOutputClauses(expectedErrors, doc, tr);
                if(cu.isSome()) {
                    compUnits.add(cu.unwrap());
                }
            }
            pass &= lpass;
            trMap.put(name, tr);
            tr.setSuccess(lpass);
        }
		
        // When destroy is false, the project directory path is printed to the restored standard
        // output.
        if(!destroy)
            System.out.println("PROJECT DIR: "+projectDir);       
        return trMap;
    }

    /**
     * Serializes a DOM document to out as indented XML with two spaces per level. The
     * indent-amount key is the Apache XSLT output property honored by the JDK's default
     * transformer. A TransformerException is printed and rethrown unchecked.
     */
    private void documentToString(Document doc, OutputStream out)
    {
        TransformerFactory tfactory = TransformerFactory.newInstance();
        try {
            Transformer serializer = tfactory.newTransformer();
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            serializer.transform(new DOMSource(doc), new StreamResult(out));
        }
        catch(TransformerException e) {
            e.printStackTrace();             
            throw new RuntimeException(e);
        }
    }

    
	/**
	 * Each expected clause, trimmed, must appear as a substring of the captured output, each
	 * unexpected clause must not, and each path must evaluate to true on doc. With null output
	 * every clause of both kinds is reported, and with null doc every path fails. Failures are
	 * recorded in tr rather than stopping the scan.
	 */
	private boolean findExpectedOutputClauses(TestDriver.TestSpecification expected,
    									 	  Document doc,
    									      TestResult tr)
    {
		boolean pass = true;
		String output = tr.output;

		for (String s : expected.expectedClauses) {
			if (output == null || (!(output.indexOf(s.trim()) >= 0))) {
				pass = false;
				tr.addMissingClause(s.trim());
			}
		}
		for (String s : expected.unexpectedClauses) {
			if (output == null || (output.indexOf(s.trim()) >= 0)) {
				pass = false;
				tr.addUnexpectedClause(s.trim());
			}
		}

        for (String s : expected.paths) {
            // The raw expression is evaluated, but its trimmed form is what gets recorded.
            if(!(doc != null && XPathUtils.evaluate(doc, s))) {
                pass = false;
                tr.addFailedPath(s.trim());
            }
        }
        return pass;
    }

    /**
     * Compares one severity at a time, so callers run it once for ERROR and once for WARNING with
     * the same spec. Matching uses CompilerError.sameProblem, which checks the error id, checks
     * the line only when the spec gave one, and compares only as many leading format arguments as
     * the spec listed. For example, an expected entry with args {x} matches a thrown problem with
     * arguments [x, y]. One expected entry may cover several thrown problems, and one thrown
     * problem may satisfy several entries.
     */
    private boolean compareExpectedAndThrown(Problem.Severity severity,
    										 TestDriver.TestSpecification expected,
                                             Iterable<Problem> thrown,
                                             TestResult tr) {
        boolean pass = true;
        for(CompilerError err: expected.expectedErrors) {
            if(err.severity != severity)
                continue;

            boolean idFound = false;
            for (Problem p : thrown) {
                if(p.severity() != severity || err.sameProblem(p)) {
                	idFound = true;
                    break;
                }
            }
            if(!idFound) {
                tr.addExpectedNotThrown(severity, err);
                pass = false;
            }
        }
		// analyze unexpected errors and warnings, unless the test specifically states
		// that they should be ignored
        if(!expected.ignoreUnspecifiedErrors) {
			for (Problem p : thrown) {
				// consider only problems that have the expected severity
				if(p.severity() != severity)
					continue;

				boolean idFound = false;
				for (CompilerError error : expected.expectedErrors) {
					if (error.sameProblem(p)) {
						idFound = true;
						break;
					}
				}
				if(!idFound) {
					tr.addThrownNotExpected(severity, new CompilerError(p));
					pass = false;
				}
			}
        }
		return pass;
    }
    
    /**
     * parseOption returns the index of the next unread argument, which drives the loop. For
     * example, [-file, a.logic, -block] reads the file name at 0, resumes at 2 and ends at 3.
     */
    private void parseOptions(String[] args) {
		for (int i = 0; i < args.length;) {
			i = parseOption(args, i);
		}
	}

	/**
	 * -file and -version consume the following argument as their value, while any unrecognized
	 * argument is skipped on its own.
	 */
	private int parseOption(String args[], int pos) {
		if (args[pos].equals("-file")) {
			file = args[pos+1];
			pos++;
		} else if (args[pos].equals("-block")) {
			isBlock = true;
		} else if (args[pos].equals("-query")) {
		    isQuery = true;
		} else if (args[pos].equals("-transaction")) {
			isTransaction = true;
		} else if (args[pos].equals("-link")) {
		    _link = true;		    
        } else if (args[pos].equals("-version")) {
            String versionString = args[pos+1];
            // A version string that VersionNumber cannot parse aborts the test with
            // InternalCompilerException.
            Optional<VersionNumber> optVersion = VersionNumber.newInstance(versionString);
            if (!optVersion.isPresent())
                throw new InternalCompilerException("Invalid version number specificed: " + versionString);
            _version = optVersion.get();
            pos++;
		}
		pos++;
		return pos;
	}    
    
	protected MultiResult<ProtoBufResult> compile(Libraries libraries) throws IOException {
        assert(libraries != null);
        CompilerOptions.initialize(); // NOTE: in order to compile, must call this function!	
        CompilerOptions.setVersion(_version);
		program = FileUtils.read(new File(file));

		// -block selects the FINAL stage and -transaction the TRANSACTION lifetime; without them
		// the unit compiles with the INITIAL stage and DATABASE lifetime, combined into one
		// LogicSort.
		Stage runStage = isBlock ? Stage.FINAL : Stage.INITIAL;
		Lifetime lifetime = isTransaction ? Lifetime.TRANSACTION : Lifetime.DATABASE;
		Input input = 
			LegacyInput.newInstance(
					CompilationUtils.getDefaultBlockName(new File(file)),
					program, Option.some(file), Option.<Stage>none(),
					Option.<Lifetime>none(),
					LogicSort.fromStageLifetime(runStage, lifetime),
					Option.<String>none(), 
					Option.<File>none());

		InMemoryPredicateInfoTable table = InMemoryPredicateInfoTable.newInstance();
        // Readers for the chosen version are shut down in the finally block, even when compile
        // throws.
        WorkspaceReaderSet wsReaders = new RegularWorkspaceReaderSet(WorkspaceReaders.empty(_version), false);
        try {
        	CompilerInvocation inv = CompilerInvocation.newInstance(table, wsReaders, libraries, Option.<Integer>none(), input, false);
        	inv.compile();

			MultiResult<ProtoBufResult> result = inv.getResult();
        	// Problems are printed so they land in the captured output; warnings are printed in
        	// both branches, after the errors when there are any.
        	if (result.getErrors().size() == 0)
        		for (Problem p : result.getWarnings())
        			System.out.println( p.toString());
        	else {
        		for (Problem p : result.getErrors())
        			System.out.println(p.toString());
        		for (Problem p : result.getWarnings())
        			System.out.println(p.toString());
        	}
			return result;
        }
        finally {
            wsReaders.shutdownWorkspaceReaders();
        }
	}

    /**
     * Converts protocol problems into Problem objects and appends them to the link lists; warnings
     * are kept in both branches, and errors are added only when present.
     */
    private void processProblems(CommonProto.CompilationProblems problems) {
		if (problems.getErrorList().size() == 0) {
			for (CommonProto.Problem p : problems.getWarningList())
				_linkWarningsList.add(ProtoBufConversion.convert(p));
		} else {
			for (CommonProto.Problem p : problems.getErrorList())
				_linkErrorsList.add(ProtoBufConversion.convert(p));
			for (CommonProto.Problem p : problems.getWarningList())
				_linkWarningsList.add(ProtoBufConversion.convert(p));
		}
	}
}
