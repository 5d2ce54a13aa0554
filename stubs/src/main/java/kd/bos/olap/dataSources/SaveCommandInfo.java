// Stand-in for the platform's SaveCommandInfo (kd.bos.olap.dataSources): how cells are saved: dimensions, measures, fixed members and measure values.
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;

public class SaveCommandInfo {

    private String[] dimensions = new String[0];
    private String[] measures = new String[0];
    private final Map<String, String> fixedDimensions = new LinkedHashMap<>();
    private final Map<String, Object> fixedMeasures = new LinkedHashMap<>();

    public String[] getDimensions() {
        return dimensions;
    }

    public void setDimensions(String[] dimensions) {
        this.dimensions = dimensions;
    }

    public void setDimensions(java.util.List<String> dimensions) {
        this.dimensions = dimensions.toArray(new String[0]);
    }

    public String[] getMeasures() {
        return measures;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    /** A member every saved cell takes for this dimension. */
    public void addFixedDimension(String dimension, String member) {
        fixedDimensions.put(dimension, member);
    }

    /** A fixed member given as {dimension, member}. */
    public void addfixedDimension(String[] dimensionAndMember) {
        addFixedDimension(dimensionAndMember[0], dimensionAndMember[1]);
    }

    public Map<String, String> getFixedDimensions() {
        return fixedDimensions;
    }

    /** A measure value written to every saved cell (e.g. the data source). */
    public void addFixedMeasure(String measure, Object value) {
        fixedMeasures.put(measure, value);
    }

    public Map<String, Object> getFixedMeasures() {
        return fixedMeasures;
    }
}
