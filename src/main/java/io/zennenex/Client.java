/*
 * Defines the Apache Commons CLI option set that ImageTool.main parses, plus a helper that prints
 * usage for it.
 */
package io.zennenex;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class Client {

    public static Options opts = new Options();

    static {
        // hasArgs with a space separator lets checkJar take any number of values, but
        // ImageTool.main accepts exactly two (the original and the new md5 file) and otherwise
        // logs an error and prints help.
        Option checkJar = Option.builder("checkJar").required(false).longOpt("checkJar").hasArgs().valueSeparator(' ').desc("original_md5_file new_md5_file").build();
        opts.addOption("h", "help", false, "the command help");
        opts.addOption("getCommitId", "getCommitId", false, "get each jar commitId info");
        opts.addOption("getImageVersion", "getImageVersion", false, "get image version info");
        opts.addOption("o", "output", true, "specify the output dir");
        opts.addOption("getCommitIdWithTitle", "getCommitIdWithTitle",false,"get each jar commitid info map,which key is jar title");
        opts.addOption(checkJar);
    }

    /**
     * Prints the usage text built from the given options; callers pass the shared static set.
     */
    public static void printHelp(Options opts) {
        HelpFormatter hf = new HelpFormatter();
        hf.printHelp("the program running options is as the following:\n", opts);

    }
}
