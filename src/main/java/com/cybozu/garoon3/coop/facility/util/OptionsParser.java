/*
 * Wraps commons-cli parsing of the command line, defining -c, -i, -o and -s, each taking one
 * value. Parsing happens once in the constructor, and each has/get pair then reads the stored
 * CommandLine, with every getter returning null when its option is absent.
 */
package com.cybozu.garoon3.coop.facility.util;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class OptionsParser {
    private static final String OPTION_KEY_INI_FILE = "c";
    private static final String OPTION_KEY_INPUT_FILE = "i";
    private static final String OPTION_KEY_OUTPUT_FILE = "o";
    private static final String OPTION_KEY_CHARA_SET = "s";

    private CommandLine commandLine = null; 

    /**
     * コンストラクタ
     * @param args
     * @throws ParseException
     */
    public OptionsParser(String[] args) throws ParseException {
        BasicParser parser = new BasicParser();

        Options options = new Options();
        options.addOption(OPTION_KEY_INI_FILE, true, "setting file");
        options.addOption(OPTION_KEY_INPUT_FILE, true, "input file");
        options.addOption(OPTION_KEY_OUTPUT_FILE, true, "output file name");
        options.addOption(OPTION_KEY_CHARA_SET, true, "output character set(UTF-8,Shift-JIS,EUC-JP)");

        // BasicParser throws ParseException here for an option not defined above or one given
        // without its value, so construction fails instead of yielding a partial result.
        this.commandLine = parser.parse(options, args);
    }

    public boolean hasPropertiesFileName() {
        return this.commandLine.hasOption(OPTION_KEY_INI_FILE);
    }

    public String getPropertiesFileName() {
        return getValue(OPTION_KEY_INI_FILE);
    }

    public boolean hasInputFileName() {
        return this.commandLine.hasOption(OPTION_KEY_INPUT_FILE);
    }

    public String getInputFileName() {
        return getValue(OPTION_KEY_INPUT_FILE);
    }

    public boolean hasOutputFileName() {
        return this.commandLine.hasOption(OPTION_KEY_OUTPUT_FILE);
    }

    public String getOutputFileName() {
        return getValue(OPTION_KEY_OUTPUT_FILE);
    }

    public boolean hasCharactorSet() {
        return this.commandLine.hasOption(OPTION_KEY_CHARA_SET);
    }

    public String getCharactorSet() {
        return getValue(OPTION_KEY_CHARA_SET);
    }

    private String getValue(String key) {
        if (this.commandLine.hasOption(key)) {
            // If an option is given more than once, getOptionValue returns the first value.
            return this.commandLine.getOptionValue(key);
        } else {
            return null;
        }
    }

}
