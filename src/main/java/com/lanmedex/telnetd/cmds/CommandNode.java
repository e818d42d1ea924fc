/*
 * One node of the command tree. It holds a name, help text, an optional executor, a parent link
 * and lazily created children. The full command is the path of names from the root joined by
 * single spaces. equals and hashCode use that path, so two nodes with the same path are equal.
 */
package com.lanmedex.telnetd.cmds;

import com.lanmedex.telnetd.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CommandNode {
    private CommandNode parent;
    private List<CommandNode> subs;
    private String name;
    private CommandExecutor executor;
    private String help;

    protected CommandNode(CommandNode parent, String name, String help, CommandExecutor executor) {
        super();
        this.parent = parent;
        this.name = name;
        this.help = help;
        this.executor = executor;
    }
    public CommandNode getParent() {
        return parent;
    }

    public void setParent(CommandNode parent) {
        this.parent = parent;
    }

    public List<CommandNode> getSubs() {
        return subs;
    }

    /**
     * The child list is created even for a null argument. A child is kept only if its parent link
     * is this node. The "help" and "watch" nodes accept any node, so top-level commands can be
     * listed under them even though their parent is null.
     */
    public void addSub(CommandNode subNode) {
        if(subs == null) {
            subs = new ArrayList<CommandNode>();
        }
        if(subNode == null) return;
        CommandNode parent = subNode.getParent();
        if((parent != null && parent == this) || name.equalsIgnoreCase("help") || name.equalsIgnoreCase("watch")) {
            subs.add(subNode);
        }

    }

    public String getName() {
        return name;
    }

    /**
     * Recursive walk to the root. For example, "details" under "store" gives "store details".
     */
    public String getFullCmdName() {
        if(parent == null) {
            return this.name;
        }else {
            return parent.getFullCmdName() + " " +this.name;
        }
    }

    @Override
    public boolean equals(Object cn) {
        if(cn != null && (cn  instanceof CommandNode) ) {
            CommandNode node = (CommandNode) cn;
            String nodeCmdPath = node.getFullCmdName();
            return nodeCmdPath.equals(this.getFullCmdName());
        }
        return false;
    }
    @Override
    public int hashCode() {
        return this.getFullCmdName().hashCode();
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
    public String getHelp() {
        return help;
    }
    /**
     * The name and help text are formatted by StringUtil.formatObjs.
     */
    public String showHelp() {
        return StringUtil.formatObjs(this.name, this.help);
    }
    public void setHelp(String help) {
        this.help = help;
    }
    /**
     * A node without an executor acts as a menu and returns one help line per child instead of
     * running anything.
     */
    public String executeCmd(String... para) {
        if(Objects.isNull(executor)) { //如果当前指令为空，一般为用于菜单的建立，就要把下级指令列表打印出来供用户继续选择
            return showSubCmds();
        }
        return executor.execute(para);
    }
    private String showSubCmds() {
        // The assert is checked only when assertions are enabled.
        assert subs != null; //为空，说明它就是一个叶子节点，都是在建指令树的时候出现了问题了。
        StringBuilder sb = new StringBuilder();
        for (CommandNode sub : subs) {
            sb.append(sub.showHelp()).append("\r\n");
        }
        return sb.toString();
    }


}
