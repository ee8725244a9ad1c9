/* Stand-in for the platform's data-set field (not its code). */
package kd.bos.algo;

public class Field {
    private final String alias;
    private final DataType dataType;

    public Field(String alias, DataType dataType) {
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getAlias() {
        return alias;
    }
}
