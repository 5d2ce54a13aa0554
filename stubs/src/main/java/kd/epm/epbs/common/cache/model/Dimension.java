// Stand-in for the sibling base library's cached dimension (kd.epm.epbs.common.cache.model): id, number, name, member entity.
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final String memberModel;
    private final boolean sysDimension;

    public Dimension(Long id, String number, String name, String memberModel, boolean sysDimension) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberModel = memberModel;
        this.sysDimension = sysDimension;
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

    public String getMemberModel() {
        return memberModel;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }
}
