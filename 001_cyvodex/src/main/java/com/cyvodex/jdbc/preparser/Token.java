package com.cyvodex.jdbc.preparser;

/**
 * Kinds of quoted lexemes the Scanner reports in m_tempToken.
 */
class Token {
    /**
     * CONSTANT is a string literal, ID a delimited identifier.
     */
    enum TOKEN {
        CONSTANT,
        ID
    }
}
