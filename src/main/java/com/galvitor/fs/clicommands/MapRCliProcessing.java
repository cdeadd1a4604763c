/*
 * Implements the "files" CLI command, which lists a file or directory by handing a "-ls <path>"
 * argument array to MapRCliCommands.CommandProcessor. The command definition registers this class
 * as the handler, and the framework constructs it with the parsed input before calling
 * executeRealCommand. The path comes from the single "path" text parameter declared on the
 * command.
 */
package com.galvitor.fs.clicommands;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;

public class MapRCliProcessing extends CLIBaseClass implements CLIInterface {


    public static final String PATH_PARAM_NAME = "path";
    public static final String DIR_PARAM_NAME = "dir";
    public static final String SIZE_PARAM_NAME = "size";
    public static final String SET_PARAM_NAME = "set";
    
    /**
     * Native-execution command whose parameter map holds only the "path" entry, so only that value
     * can be read in executeRealCommand.
     */
    public static final CLICommand filesList =
        new CLICommand("files",
                       "usage: dump files -path <path>",
                       MapRCliProcessing.class,
                       CLICommand.ExecutionTypeEnum.NATIVE,
                       new ImmutableMap.
                           Builder().
                               put(PATH_PARAM_NAME,
                               new TextInputParameter(PATH_PARAM_NAME,
                                                      "path to file/dir", false,
                                                      "/")).
                               build(),
                               null).setShortUsage("dump files -path <path>");

    /**
     * Parsed input and command are kept by the base class, which getParamTextValue later reads.
     */
    public MapRCliProcessing(ProcessedInput rawInputObj,
                               CLICommand originalCommandObj) {
        super(rawInputObj, originalCommandObj);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

            // Index 0 takes the first value supplied for "path".
            String pathstr = this.getParamTextValue(PATH_PARAM_NAME, 0);
            // The option must come before the path, mirroring the command line "-ls <path>".
            String[] args = new String[2];
            args[0] = "-ls";
            args[1] = pathstr;
            try
            {
                MapRCliCommands.CommandProcessor(args);
            }
            catch (Exception e)
            {
                // Any exception from the listing is reported to the caller as a
                // CLIProcessingException.
                throw new CLIProcessingException("Failed to list path " + pathstr + ": " + e.getMessage());
            }
            // Nothing in this method adds to the hierarchy, so the output holds only the empty
            // hierarchy created above.
            return output;
    }
}
