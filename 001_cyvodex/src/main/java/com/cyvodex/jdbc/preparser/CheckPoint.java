package com.cyvodex.jdbc.preparser;

/**
 * A saved Scanner position, restored by Scanner.RestoreCheckPoint.
 */
class CheckPoint {
    final int m_nIndex;
    final int m_nLexemeBegin;

    CheckPoint(int p_nIndex, int p_nLexemeBegin) {
        m_nIndex = p_nIndex;
        m_nLexemeBegin = p_nLexemeBegin;
    }
}
