package cn.wellaria.synlift.mrh2r;

import java.sql.Types;

/**
 * simplified data type of column.
 */
public enum DataType {
    INTEGER(Types.BIGINT),// 整型
    STRING(Types.VARCHAR),// 字符串型
    DATE(Types.DATE),// 日期型（无时间）
    DATETIME(Types.TIMESTAMP),// 日期型（有时间）
    FLOAT(Types.DOUBLE);// 浮点型

    private int sqlType = Types.NULL;

    private DataType(int sqlType) {
        this.sqlType = sqlType;
    }

    /**
     * get DataType ignore case.
     *
     * @param type text of type.
     * @return self
     */
    public static DataType ignoreCaseValueOf(String type) {
        // Upper-cases with the default locale. Any other name throws IllegalArgumentException, and
        // null throws NullPointerException.
        return valueOf(type.toUpperCase());
    }

    /**
     * Only for validation; the result is dropped.
     */
    public static void checkType(String type) {
        ignoreCaseValueOf(type);
    }


    public int toSqlType() {
        return sqlType;
    }
}
