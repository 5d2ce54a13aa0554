// Stand-in for the platform's CompareTypeDto (kd.bos.entity.filter): one compare operator a filter column offers.
package kd.bos.entity.filter;

import java.io.Serializable;

public class CompareTypeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;

    public CompareTypeDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
