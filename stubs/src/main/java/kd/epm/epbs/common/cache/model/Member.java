// Stand-in for the sibling base library's cached member (kd.epm.epbs.common.cache.model): id, number, name.
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

public class Member implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;

    public Member(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
