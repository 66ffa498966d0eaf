package com.cyvodex.jdbc.preparser;

/**
 * Character classes of the Scanner, in the order they first appear in Scanner.s_tokenTab (ASCII
 * 0-127); tokCRLF and tokEOS are not in the table: tokEOS marks the end of the source.
 */
enum ParseToken {
    tokUNKN,
    tokTAB,
    tokNEWLN,
    tokRETURN,
    tokSPACE,
    tokEXCLA,
    tokDQUOTE,
    tokPOUND,
    tokDOLLAR,
    tokPERCENT,
    tokAMPER,
    tokSQUOTE,
    tokLPARN,
    tokRPARN,
    tokASTER,
    tokPLUS,
    tokCOMMA,
    tokMINUS,
    tokDOT,
    tokSLASH,
    tokDIGIT,
    tokCOLON,
    tokSEMI,
    tokLESS,
    tokEQUAL,
    tokGREAT,
    tokQUEST,
    tokATSIGN,
    tokLETTER,
    tokLBRACK,
    tokBSLASH,
    tokRBRACK,
    tokARROW,
    tokUSCORE,
    tokBQUOTE,
    tokLBRACE,
    tokVBAR,
    tokRBRACE,
    tokTILDE,
    tokCRLF,
    tokEOS
}
