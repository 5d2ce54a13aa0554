/*
 * One step of the template filter chain, narrowing a set of template ids.
 */
package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.Set;

/**
 * 底稿模板过滤链上的一个过滤：从 tmplIds 中留下符合条件的模板
 */
public interface IPaperTmplFilter {

    Set<Long> filter(PaperTmplChainFilter chain, Set<Long> tmplIds);
}
