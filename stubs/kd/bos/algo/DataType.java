/* Stand-in for the platform's data-set field types (not its code). */
package kd.bos.algo;

public enum DataType {
    LongType, StringType
}
