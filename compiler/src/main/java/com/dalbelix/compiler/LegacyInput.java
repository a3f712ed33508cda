package com.dalbelix.compiler;

import com.dalbelix.datastructure.Option;

import java.io.File;

/**
 * Immutable compiler input for one block of text. Each empty Option means the setting was not
 * given. Each getter returns the stored value as is.
 */
public class LegacyInput implements Input {
	private final String _blockName;
	private final String _text;
	private final Option<String> _optFileName;
	private final Option<Stage> _optRunStage;
	private final Option<Lifetime> _optLifetime;
	private final Option<String> _optLogLevel;
	private final Option<File> _optLogFile;
	private final Option<LogicSort> _optSort;

    /**
     * Specifies the input to the compiler.
     *
     * blockName: Block name of the text needing to be compiled.<br>
     * text: The text currently being compiled.<br>
     * optFileName: The file name associated the text being compiled if one
     * exists.<br>
     * optRunStage: The run stage of the text.<br>
     * optLifetime: The lifetime of the text.<br>
     * optSort: The logic sort of the text.<br>
     * optLogLevel: The log level to use<br>
     * optLogFile: The path to the log file<br>
     */
    LegacyInput(String blockName, String text, Option<String> optFileName,
                Option<Stage> optRunStage, Option<Lifetime> optLifetime,
                Option<LogicSort> optSort,
                Option<String> optLogLevel, Option<File> optLogFile) {
        // These checks run only when assertions are enabled. Without them a null is stored
        // silently.
        assert blockName != null;
        assert text != null;
        assert optFileName != null;
        assert optRunStage != null;
        assert optLifetime != null;
        assert optLogLevel != null;
        assert optSort != null;

        _blockName = blockName;
        _text = text;
        _optFileName = optFileName;
        _optRunStage = optRunStage;
        _optLifetime = optLifetime;
        _optLogLevel = optLogLevel;
        _optLogFile = optLogFile;
        _optSort = optSort;
    }

    /**
     * The argument order is sort before log level and log file. Mixing up optSort with the two log
     * options fails to compile only because their types differ.
     */
    public static LegacyInput newInstance(String blockName, String text,
                                          Option<String> optFileName,
                                          Option<Stage> optRunStage,
                                          Option<Lifetime> optLifetime,
                                          Option<LogicSort> optSort,
                                          Option<String> optLogLevel,
                                          Option<File> optLogFile) {
        return new LegacyInput(blockName, text, optFileName,
                               optRunStage, optLifetime, optSort,
                               optLogLevel, optLogFile);
    }

    /**
     * Convenience form for plain text: file name, stage, lifetime, sort and both log settings are
     * all none.
     */
    public static LegacyInput newInstance(String blockName, String text) {
        return newInstance(
                blockName, text, Option.<String>none(), Option.<Stage>none(),
                Option.<Lifetime>none(), Option.<LogicSort>none(),
                Option.<String>none(), Option.<File>none());
    }

    public String getBlockName() {
        return _blockName;
    }

    public String getText() {
        return _text;
    }

    /**
     * Returns the optRunStage argument. The stage comes only from what the caller gave, never from
     * optSort.
     */
    public Option<Stage> getStage() {
        return _optRunStage;
    }

    public Option<String> getFileName() {
        return _optFileName;
    }

    public Option<Lifetime> getLifetime() {
        return _optLifetime;
    }

    public Option<String> getLogLevel() {
        return _optLogLevel;
    }

    public Option<File> getLogFile() {
        return _optLogFile;
    }

    public Option<LogicSort> getLogicSort() {
        return _optSort;
    }
}
