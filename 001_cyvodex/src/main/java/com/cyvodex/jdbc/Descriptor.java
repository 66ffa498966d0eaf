package com.cyvodex.jdbc;

/**
 * What the server describes for a result column or a statement parameter: a java.sql.Types code,
 * precision, scale, nullability (ResultSetMetaData codes), name, and the 1-based position of its
 * value in a row (fast select / fast insert slot).
 */
class Descriptor
{
    int type;
    int precision;
    int scale;
    int nullable;
    String name;
    int slotPosition;

    void cloneMe(Descriptor other)
    {
        type = other.type;
        precision = other.precision;
        scale = other.scale;
        nullable = other.nullable;
        name = other.name;
        slotPosition = other.slotPosition;
    }
}
