// Stand-in for the sibling base library's BaseTreeBuilder (kd.epm.epbs.common.member.f7.tree): builds the member tree of an F7.
package kd.epm.epbs.common.member.f7.tree;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public abstract class BaseTreeBuilder {
    protected static final Log log = LogFactory.getLog(BaseTreeBuilder.class);

    private final AbstractMemberF7Parameter f7Parameter;

    protected BaseTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    public AbstractMemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    protected String getEntityNumber(AbstractMemberF7Parameter f7Param) {
        return f7Param.getEntityNumber();
    }

    /** The root nodes of the tree. */
    public abstract List<TreeNode> buildTree();
}
