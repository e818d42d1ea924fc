/*
 * Holds the global command registry in static state shared by every session. topNodes keeps the
 * root commands in order. allNodes maps each full command string to its node, and also maps "help
 * X" and "watch X" for every registered X. findAndExecute resolves a typed line by longest key
 * prefix and then runs the node or returns its help. getPossible and possibleNodes supply
 * completion candidates from the same map. registerCmd is the only way commands are added, and it
 * is synchronized.
 */
package com.lanmedex.telnetd.cmds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CommandTree {

    private static Map<String, CommandNode> allNodes = new HashMap<String, CommandNode>();
    private static List<CommandNode> topNodes;
    private static CommandNode helpNode;
    private static CommandNode watchNode;
    static {
        topNodes = new ArrayList<CommandNode>();
        // help and watch are always the first two top nodes. In this tree, both of their executors
        // list the top commands.
        helpNode = new CommandNode(null, "help", "show command help", (p)->{return listCommand();});
        topNodes.add(helpNode); //无论何时都要把帮助命令加入到顶级命令!
        allNodes.put("help", helpNode);
        watchNode = new CommandNode(null, "watch", "execute user command periodically like \"watch -n 2(interval) yourcommand\" or just \"watch yourcommand\" ", (p)->{return listCommand();});
        topNodes.add(watchNode); //无论何时都要把监视命令加入到顶级命令!
        allNodes.put("watch", watchNode);
    }




    /**
     * Uses CRLF line endings, as telnet terminals expect.
     */
    public static String listCommand() {
        //打印所有顶级指令
        StringBuilder sb = new StringBuilder();
        for (CommandNode commandNode : topNodes) {
            sb.append(commandNode.showHelp()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * A root command is added to topNodes and as a child of help and watch. Three map keys are
     * stored: the full name and its "help " and "watch " forms. Registering the same full name
     * again replaces those map entries, while the parent's child list keeps both nodes.
     */
    public synchronized static CommandNode  registerCmd(CommandNode parent, String cmdName, String help, CommandExecutor ce) {
        if(Objects.isNull(cmdName) || Objects.isNull(help)) {
            throw new IllegalArgumentException("command name and help should not null");
        }
        CommandNode node = new CommandNode(parent, cmdName, help, ce);
        if(Objects.isNull(parent)) {
            topNodes.add(node);
            helpNode.addSub(node);
            watchNode.addSub(node);
        }else {
            parent.addSub(node);
        }
        allNodes.put(node.getFullCmdName(), node);
        allNodes.put("help " + node.getFullCmdName(), node);
        allNodes.put("watch " + node.getFullCmdName(), node);
        return node;
    }

    /**
     * Returns null when no key is a prefix of the input. Example: "store   details x" is formatted
     * to "store details x". Both "store" and "store details" match, and the longer one wins, so
     * the parameters are ["x"].
     */
    public static String findAndExecute(String req) {
        String res = null;
        String formatted = formatCmd(req);
        Set<String> keys = allNodes.keySet();
        List<String> possibleCmds = new ArrayList<String>();
        for (String cmd : keys) {
             if(formatted.startsWith(cmd)) {
                  possibleCmds.add(cmd);
             }
        }
        // Equal-length ties go to whichever comes later in HashMap iteration order.
        if(possibleCmds.size() == 0) return res;
        //从可能中找出最长的一个,如果有多个相同长度的，则取遍历中靠后的
        String realCmd = possibleCmds.get(0);
        for (String possibleCmd : possibleCmds) {
            if(possibleCmd.length() >= realCmd.length()) {
                realCmd = possibleCmd;
            }
        }
        CommandNode node = allNodes.get(realCmd);
        String paraStr = formatted.substring(realCmd.length()).trim();
        // "help" and a command returns that command's help text instead of running it; "help"
        // alone runs the help node, which lists the top commands.
        if(formatted.startsWith("help ")) {
            res = node.getHelp();
        }else {
            if(paraStr.isEmpty()) {
                 res = node.executeCmd();
            }else {
                    // Parameters are split on single spaces; formatCmd has already collapsed runs
                    // of spaces.
                    res = node.executeCmd(paraStr.split(" "));
            }
        }
        return res;

    }


    /**
     * Case-insensitive match on q, quit or exit.
     */
    public static boolean isQuitCmd(String cmd) {
        if(cmd.equalsIgnoreCase("q") || cmd.equalsIgnoreCase("quit") || cmd.equalsIgnoreCase("exit")) {
            return true;
        }
        return false;
    }

    /**
     * 从预输入命令中筛选出所有可能的命令列表，包括子命令。
     */
    public static List<String> getPossible(String preCmd){
        List<String> possibleCmds = new ArrayList<String>();
        if(Objects.isNull(preCmd) || preCmd.isEmpty()) {
            for (CommandNode commandNode : topNodes) {
                possibleCmds.add(commandNode.getFullCmdName().trim());
             }
            return possibleCmds;
        }
        // depth is the word count. If the input is not an exact key, candidates keep the same word
        // count, completing the last word. Example: "st" gives "store". If it is an exact key, the
        // input itself plus keys one word longer are returned. Example: "store" gives "store",
        // "store details" and "store conn".
        int depth = preCmd.split(" ").length;
        if(!allNodes.containsKey(preCmd)) {
            depth--;
        }else {
            possibleCmds.add(preCmd); //本身一个可以成为候选
        }
        Set<String> cmds = allNodes.keySet();
        for (String cmd : cmds) {
            if(cmd.startsWith(preCmd)) {
                int cmdDepth = cmd.split(" ").length;
                if(cmdDepth == depth+1) { //输入连下一级都没到的，排除
                    possibleCmds.add(cmd);
                }
            }
        }
        return possibleCmds;
    }

    //从预输入命令中筛选出所有可能的命令列表，如果已经是完整的命令，则只返回子命令列表。
    public static List<CommandNode> possibleNodes(String preCmd){
        List<CommandNode> possibleNodes = new ArrayList<CommandNode>();
        String formatCmd = formatCmd(preCmd);
        int index = formatCmd.lastIndexOf(" ");
        String  parentCmd = null;
        if(index > 0) {
            parentCmd = formatCmd.substring(0, index);
        }
        String subCmd = formatCmd.substring(index+1);
        if(parentCmd == null) {
            for (CommandNode commandNode : topNodes) {
                if(commandNode.getName().startsWith(subCmd)) {
                    possibleNodes.add(commandNode);
                }
             }
        }else {
            if(allNodes.containsKey(parentCmd)) {
                CommandNode parentNode = allNodes.get(parentCmd);
                List<CommandNode> subs = parentNode.getSubs();
                if(subs != null) {
                    for (CommandNode sub : subs) {
                        if(sub.getName().startsWith(subCmd)) {
                            possibleNodes.add(sub);
                        }
                    }
                }
            }
        }
        // For an exact command that matched alone, or one followed by a typed space, the
        // candidates become its children. Example: "store " gives [details, conn]. In that case
        // the node's own child list is returned, not a copy.
        if(allNodes.containsKey(formatCmd) && possibleNodes.size() == 1 ||
                allNodes.containsKey(formatCmd) && preCmd.endsWith(" ")) {
            //只匹配到的候选列表只有当前命令本身或者补充空格
            CommandNode current = possibleNodes.remove(0);
            possibleNodes = current.getSubs()==null ? possibleNodes : current.getSubs();
        }
        return possibleNodes;
    }

    /**
     * Collapses runs of spaces and drops leading and trailing spaces. Example: "  store   details
     * " becomes "store details". Null or blank input is returned unchanged.
     */
    public static String formatCmd(String originalCmd) {
        if(Objects.isNull(originalCmd) || originalCmd.trim().isEmpty()) {
            return originalCmd;
        }
        String[] partCmds = originalCmd.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String partCmd : partCmds) {
             if(!partCmd.trim().isEmpty()) {
                 sb.append(partCmd).append(" ");
             }
        }
        String formatCmd = sb.toString();
        formatCmd = formatCmd.substring(0, formatCmd.length()-1); //去掉最后一个加入的空格
        return formatCmd;
     }
}
