/*
 * Splits SQL text into tokens one character at a time, classing each character, and offers helpers
 * that consume numbers, quoted strings, identifiers, bracketed names and comments. m_nIndex is the
 * current character and the current token is its class; NextToken advances, the Peek methods look
 * ahead without moving, and a CheckPoint rewinds. Each helper marks a start with BeginLexeme and
 * returns the text up to the first character it did not consume. Number and Hex report success in
 * m_boolReturn; String and ParseBrackets report the token kind in m_tempToken.
 */
package com.cyvodex.jdbc.preparser;

import java.util.Locale;

class Scanner {
    String m_strSource;
    /**
     * Upper-case copy that keeps the same length as m_strSource, so EndUpperLexeme can cut it with
     * the same offsets as EndLexeme.
     */
    String m_strUpperSource;
    int m_nIndex;
    int m_nSourceLen;
    int m_nLexemeBegin;
    /**
     * Set by String and ParseBrackets to tell the caller whether the text just read is a constant
     * or an identifier.
     */
    Token.TOKEN m_tempToken;
    /**
     * Set by Number and Hex; false means the text just read was not a well-formed number or hex
     * literal.
     */
    boolean m_boolReturn;//general return boolean
    
    private ParseToken m_CurrentToken = null;
    ParseToken CurrentTokenGet() { return m_CurrentToken; }
    private void CurrentTokenSet(ParseToken p_CurrentToken) { m_CurrentToken = p_CurrentToken; }
    /**
     * Returns '\0' once the index has reached the end, the same result PeekAheadChar gives past
     * the end.
     */
    char CurrentChar() { return (m_nIndex >= m_nSourceLen) ? '\0' : m_strSource.charAt(m_nIndex); }

    //Scanner() - default constructor
    Scanner() {
        Initialize("");
    }
    
    Scanner(final String p_strSource) {
        Initialize(p_strSource);
    }
    
    CheckPoint CreateCheckPoint() {
        return new CheckPoint(m_nIndex, m_nLexemeBegin);
    }

    /**
     * Stepping back one position and calling NextToken re-classifies the saved character as the
     * current token. If the saved index was the source length, the step back lets NextToken
     * advance again and yield tokEOS.
     */
    void RestoreCheckPoint(final CheckPoint p_CP) {
        m_nIndex = p_CP.m_nIndex - 1;
        m_nLexemeBegin = p_CP.m_nLexemeBegin;
        NextToken();
    }

    void BeginLexeme() {
        m_nLexemeBegin = m_nIndex;
    }
    
    /**
     * Returns the characters from the lexeme start up to, but not including, the current
     * character; a start beyond the current index yields an empty string.
     */
    String EndLexeme() {
        int t_nLexemeLen = m_nIndex - m_nLexemeBegin;
        if (t_nLexemeLen < 0) {
            return "";
        } else {
            return m_strSource.substring(m_nLexemeBegin, m_nLexemeBegin + t_nLexemeLen);
        }
    }
    
    String EndUpperLexeme() {
        int t_nLexemeLen = m_nIndex - m_nLexemeBegin;
        if (t_nLexemeLen < 0) {
            return "";
        } else {
            return m_strUpperSource.substring(m_nLexemeBegin, m_nLexemeBegin + t_nLexemeLen);
        }
    }

    
    /**
     * m_nIndex never passes m_nSourceLen: once it equals the length, the call leaves the position
     * alone and returns the current token, which is tokEOS by then.
     */
    ParseToken NextToken() {
        if (m_nIndex == m_nSourceLen) {
            return CurrentTokenGet();
        }
    
        m_nIndex++;
        if (m_nIndex >= m_nSourceLen) {
            CurrentTokenSet(ParseToken.tokEOS);
        } else {
            CurrentTokenSet(Classify(m_strSource.charAt(m_nIndex)));
        }
    
        return CurrentTokenGet();
    }
    
    ParseToken PeekNextToken() {
        return PeekAhead(1);
    }
    
    ParseToken PeekNextNextToken() {
        return PeekAhead(2);
    }
    
    char PeekNextChar() {
        return PeekAheadChar(1);
    }
    
    char PeekNextNextChar() {
        return PeekAheadChar(2);
    }
    
    /**
     * Stops with the newline token still current, or at tokEOS when no line end follows.
     */
    void SkipToEndOfLine() {
        //consume tokens until the end of the line
        while (false == IsNewLine(CurrentTokenGet())) {
            NextToken();
            if (CurrentTokenGet() == ParseToken.tokEOS) {
                break;
            }
        }
    }
    
    boolean IsNewLine(final ParseToken p_eToken) {
        switch (p_eToken) {
            case tokNEWLN:
            case tokCRLF:
            case tokRETURN:
                return true;
            default:
                return false;
        }
    }
    
    boolean IsWhitespace(final ParseToken p_eToken) {
        switch (p_eToken) {
            case tokNEWLN:
            case tokCRLF:
            case tokRETURN:
            case tokTAB:
            case tokSPACE:
                return true;
            default:
                return false;
        }
    }
    
    void SkipWhitespace() {
        //consume tokens until first non-whitespace
        while (IsWhitespace(CurrentTokenGet())) {
            NextToken();
            if (CurrentTokenGet() == ParseToken.tokEOS) {
                break;
            }
        }
    }
    
    /**
     * NextToken stops at the end, so asking for more tokens than remain leaves the scanner at
     * tokEOS.
     */
    void Skip(final int t_nTokens) {
        for (int t_i=0; t_i < t_nTokens; t_i++) {
            NextToken();
        }
    }
    
    String Keyword() {
        BeginLexeme();
        
        while (ParseToken.tokLETTER == CurrentTokenGet()) {
            NextToken();
        }
        
        return EndLexeme();
    }
    
    /**
     * Scans until a tokASTER is immediately followed by tokSLASH, consumes both and returns true;
     * reaching the end first returns false with the scanner at tokEOS.
     */
    boolean Comment() {
        ParseToken t_eToken;
        boolean t_bRet = false;
    
        while (ParseToken.tokEOS != CurrentTokenGet()) {
            t_eToken = CurrentTokenGet();
    
            if (ParseToken.tokASTER == t_eToken) {
    
                if (ParseToken.tokSLASH == PeekNextToken()) { // */
                    Skip(2);
                    t_bRet = true;
                    break;
                }
            }
            
            NextToken();
        }
        
        
        return t_bRet;
    }
    
    
    /**
     * Example: "-1.5e+3" is consumed whole with m_boolReturn true. "2e" and "2ex" stop after the e
     * with m_boolReturn false, and a lone sign returns just that sign with m_boolReturn still
     * true.
     */
    String Number() { 
        m_boolReturn = true;
    
        BeginLexeme();
    
        if (ParseToken.tokMINUS == CurrentTokenGet() // [ + | - ]
                || ParseToken.tokPLUS == CurrentTokenGet()) {
            NextToken();
        }
    
        while (ParseToken.tokDIGIT == CurrentTokenGet()) { // [ digit [...]]
            NextToken();
        }
    
        if (ParseToken.tokDOT == CurrentTokenGet()) { // [ . digit [...]]
            NextToken();
    
            while (ParseToken.tokDIGIT == CurrentTokenGet()) { // [ digit [...]]
                NextToken();
            }
        }
    
        if (ParseToken.tokLETTER == CurrentTokenGet()
                && ('E' == CurrentChar() || 'e' == CurrentChar())) { // [ e ]
            NextToken();
    
            if (ParseToken.tokPLUS == CurrentTokenGet() || ParseToken.tokMINUS == CurrentTokenGet()) { // [ + | - ]
                NextToken();
            }
    
            if (ParseToken.tokDIGIT != CurrentTokenGet()) { // [ digit ]
                m_boolReturn = false;
            } else {
                while (ParseToken.tokDIGIT == CurrentTokenGet()) { // [ digit [...]]
                    NextToken();
                }
            }
        }
        return EndLexeme();
    }

    /**
     * Example: "0x1F" is consumed from the 0 through every following digit or letter and returned
     * whole; the x may be either case.
     */
    String Hex() { 
        m_boolReturn = true;
        char t_cCurrentChar = CurrentTokenGet() == ParseToken.tokEOS ? '\0' : CurrentChar();
        if (t_cCurrentChar == '0') {
            char c = PeekAheadChar(1);
            // When the current character is not 0 followed by an x, nothing is consumed,
            // m_boolReturn is false and the text from the last BeginLexeme to the current position
            // is returned.
            if (c != 'X' && c != 'x') {
                m_boolReturn = false;
            }
            else {
                BeginLexeme();
                do {
                    NextToken();
                } while(CurrentTokenGet() == ParseToken.tokDIGIT || CurrentTokenGet() == ParseToken.tokLETTER);
                return EndLexeme();
            }
            
        }
        else {
            m_boolReturn = false;
        }

        return EndLexeme();
    }

    
    /**
     * The opening quote is remembered so only the same quote ends the string, and a doubled quote
     * inside is skipped as an escape. For example, 'it''s' is returned whole, quotes included;
     * without a closing quote the scan runs to the end.
     */
    String String(boolean p_bDelimitedIdentifiers) {
            m_tempToken = null;
        ParseToken t_eToken;

        BeginLexeme();
    
        t_eToken = CurrentTokenGet(); // ' or "
    
        NextToken();
    
        while (ParseToken.tokEOS != CurrentTokenGet()) {
            if (t_eToken == CurrentTokenGet()) { 
                if (t_eToken == PeekNextToken()) {
                    Skip(2);
                    continue;
                }
                NextToken();
                break;
            }
            
            NextToken();
        }

        // Empty quotes and single-quoted text are constants. Other quoted text is an identifier
        // only when p_bDelimitedIdentifiers is true, e.g. "abc" becomes ID then and CONSTANT
        // otherwise.
        String t_strRet = EndLexeme();
        if ("\"\"".equals(t_strRet) || "''".equals(t_strRet)) {
            m_tempToken = Token.TOKEN.CONSTANT;
        } else if (t_strRet.startsWith("'") || false== p_bDelimitedIdentifiers ) {
            m_tempToken = Token.TOKEN.CONSTANT;
        } else {
            m_tempToken = Token.TOKEN.ID;
        }
        return t_strRet;
    }

    

    /**
     * Skips the opening token and reads up to a tokRBRACK or the end. The inner text comes back
     * wrapped in double quotes, like a delimited identifier; the closing token is then consumed
     * and m_tempToken is set to ID.
     */
    String ParseBrackets(boolean p_bDelimitedIdentifiers) {
        m_tempToken = null;
        NextToken();
    
        BeginLexeme();
    
        while ((ParseToken.tokEOS != CurrentTokenGet())
                && (ParseToken.tokRBRACK != CurrentTokenGet())) {
            NextToken();
        }
        
        
        //for potential delimited identifiers
        String t_strRet = '\"' + EndLexeme() + '\"';
    
        NextToken();
        m_tempToken = Token.TOKEN.ID;
    
        return t_strRet;
    }
    
    /**
     * Returns an empty string and consumes nothing when the current token is not a letter;
     * otherwise takes the letter and the letters, digits and underscores after it.
     */
    String Variable() {
        BeginLexeme();

        if (ParseToken.tokLETTER == CurrentTokenGet()) {
            do {
                NextToken();
            } while ((ParseToken.tokDIGIT == CurrentTokenGet())
                        || (ParseToken.tokLETTER == CurrentTokenGet())
                        || (ParseToken.tokUSCORE == CurrentTokenGet()));
        }

        return EndLexeme();
    }
    
    /**
     * The first character may be a letter, percent, dollar, pound or underscore. Later ones may
     * also be digits, ampersands or at signs, but not percent, and any other start returns an
     * empty string.
     */
    String Identifier() {
        BeginLexeme();
        final ParseToken t_eToken = CurrentTokenGet();
        boolean t_bQuitLoop = false;
        
        if (ParseToken.tokLETTER == t_eToken
            || ParseToken.tokPERCENT == t_eToken
            || ParseToken.tokDOLLAR == t_eToken
            || ParseToken.tokPOUND == t_eToken
            || ParseToken.tokUSCORE == t_eToken) {
            
            do {
                // NextToken yields tokEOS at the end, which falls to the default branch and ends
                // the loop.
                switch (NextToken()) {
                    case tokLETTER:
                    case tokDIGIT:
                    case tokUSCORE:
                    case tokAMPER:
                    case tokDOLLAR:
                    case tokPOUND:
                    case tokATSIGN:
                        break;
                    default:
                        t_bQuitLoop = true;
                        break;
                }
                
            } while (false == t_bQuitLoop);
        }
        
        return EndLexeme();
    }
    
    private void Initialize(final String p_strSource) {
        m_strSource = p_strSource;
        m_strUpperSource = p_strSource.toUpperCase(Locale.ROOT);
        m_nSourceLen = p_strSource.length();
        // toUpperCase can change the length for some characters, which would shift offsets between
        // the two copies. The copy is then rebuilt in pieces split at spaces, tabs, CR and LF,
        // each piece upper-cased only if its length stays the same and kept as written otherwise.
        if (m_strUpperSource.length() != m_nSourceLen) {
            int iStart = 0;
            int iEnd = 0;
            m_strUpperSource = "";
            String strTemp = "";
            String strTempUpper = "";
            for (int i = 0; i < m_nSourceLen; i++) {
                if(' ' == m_strSource.charAt(i ) || '\t' == m_strSource.charAt(i) || '\n' == m_strSource.charAt(i) || '\r' == m_strSource.charAt(i) || i == m_nSourceLen-1) {
                    iEnd = i;
                    if(i==m_nSourceLen-1) {
                        iEnd++;
                    }
                    strTemp = m_strSource.substring(iStart, iEnd);
                    // The next piece starts at this whitespace character, so the pieces cover the
                    // whole source with no gap or overlap.
                    iStart = i;
                    strTempUpper = strTemp.toUpperCase(Locale.ROOT);
                    if (strTemp.length() != strTempUpper.length()) {
                        m_strUpperSource += strTemp;
                    } else {
                        m_strUpperSource += strTempUpper;
                    }
                }
            }
        }
        // Starting at -1 lets the first NextToken land on index 0 and classify the first
        // character; an empty source goes straight to tokEOS.
        m_nIndex = -1;
        m_nLexemeBegin = 0;
        NextToken();
    }
    
    
    private ParseToken PeekAhead(final int p_nChars) {
        int t_nOffset = m_nIndex + p_nChars;
    
        if (t_nOffset >= m_nSourceLen) {
            return ParseToken.tokEOS;
        }
    
        return Classify(m_strSource.charAt(t_nOffset));
    }
    
    private char PeekAheadChar(final int p_nChars) {
        int t_nOffset = m_nIndex + p_nChars;
    
        if (t_nOffset >= m_nSourceLen) {
            return '\0';
        }
        
        return m_strSource.charAt(t_nOffset);
    }
    
    /**
     * Codes below 128 are looked up in s_tokenTab, code 160 is treated as a space, and every other
     * code counts as a letter, so non-ASCII text can form keywords and identifiers.
     */
    private ParseToken Classify(final char p_ch) {
        if (p_ch < 128) {
            return s_tokenTab[p_ch];
        } else if (160 == p_ch) {
            return ParseToken.tokSPACE;
        } else {
            return ParseToken.tokLETTER;
        }
    }

    /**
     * Consumes the current token only when it is one of the listed bracket or comparison tokens.
     * Either way the result runs from the caller's last BeginLexeme to the new position.
     */
    String checkForNotPredicates() {
        if (!IsWhitespace(CurrentTokenGet())) {
            switch(CurrentTokenGet()) {
                case tokRBRACK:
                case tokLBRACK:
                case tokEQUAL:
                case tokGREAT:
                case tokLESS:
                case tokEXCLA:
                  NextToken();
                  return EndLexeme();
                default:
                  break;
            }
        }
        return EndLexeme();
    }

    /**
     * Holds one entry for each code from 0 to 127, matching the bound checked in Classify.
     */
    static ParseToken s_tokenTab[] = {
            ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN,
            ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN,
            ParseToken.tokUNKN, ParseToken.tokTAB,  ParseToken.tokNEWLN,ParseToken.tokUNKN,
            ParseToken.tokUNKN, ParseToken.tokRETURN,ParseToken.tokUNKN,ParseToken.tokUNKN,
            ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN,
            ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN,
            ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN,
            ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN, ParseToken.tokUNKN,
            ParseToken.tokSPACE,ParseToken.tokEXCLA,ParseToken.tokDQUOTE,ParseToken.tokPOUND,
            ParseToken.tokDOLLAR, ParseToken.tokPERCENT, ParseToken.tokAMPER, ParseToken.tokSQUOTE,
            ParseToken.tokLPARN,ParseToken.tokRPARN, ParseToken.tokASTER, ParseToken.tokPLUS,
            ParseToken.tokCOMMA,ParseToken.tokMINUS, ParseToken.tokDOT, ParseToken.tokSLASH,
            ParseToken.tokDIGIT,ParseToken.tokDIGIT, ParseToken.tokDIGIT, ParseToken.tokDIGIT,
            ParseToken.tokDIGIT,ParseToken.tokDIGIT, ParseToken.tokDIGIT, ParseToken.tokDIGIT,
            ParseToken.tokDIGIT,ParseToken.tokDIGIT, ParseToken.tokCOLON, ParseToken.tokSEMI,
            ParseToken.tokLESS, ParseToken.tokEQUAL, ParseToken.tokGREAT, ParseToken.tokQUEST,
            
            ParseToken.tokATSIGN,ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,
            ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,
            ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,
            ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,
            ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,
            ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,
            ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLETTER,ParseToken.tokLBRACK,
            ParseToken.tokBSLASH,   ParseToken.tokRBRACK, ParseToken.tokARROW, ParseToken.tokUSCORE,
    
            ParseToken.tokBQUOTE,
            ParseToken.tokLETTER,   ParseToken.tokLETTER, ParseToken.tokLETTER, ParseToken.tokLETTER,
            ParseToken.tokLETTER,   ParseToken.tokLETTER, ParseToken.tokLETTER, ParseToken.tokLETTER,
            ParseToken.tokLETTER,   ParseToken.tokLETTER, ParseToken.tokLETTER, ParseToken.tokLETTER,
            ParseToken.tokLETTER,   ParseToken.tokLETTER, ParseToken.tokLETTER, ParseToken.tokLETTER,
            ParseToken.tokLETTER,   ParseToken.tokLETTER, ParseToken.tokLETTER, ParseToken.tokLETTER,
            ParseToken.tokLETTER,   ParseToken.tokLETTER, ParseToken.tokLETTER, ParseToken.tokLETTER,
            ParseToken.tokLETTER,   ParseToken.tokLETTER,
    
            ParseToken.tokLBRACE,   ParseToken.tokVBAR, ParseToken.tokRBRACE,   ParseToken.tokTILDE,
            ParseToken.tokUNKN
    };
}
