// Stand-in for the sibling base library's IOlapOpTarget (kd.epm.epbs.business.log): an operation target of the OLAP log (code, text).
package kd.epm.epbs.business.log;

public interface IOlapOpTarget {
    String getCode();

    String getDesc();
}
