/*
 * Defines the message format for event segments and the delimiter tokens that subclasses join into
 * one line. A message opens with a token such as "{o:a", adds fields of the form "|key:value" and
 * closes with "}". Subclasses build the text in two forms, and createEventData picks which one to
 * send.
 */
package com.elnetec.apm.uem.mobile.android;

public abstract class Segment
{
    public static final String A = "|a:";
    public static final String B = "|b:";
    public static final String C = "|c:";
    public static final String D = "|d:";
    public static final String E = "|e:";
    public static final String EMPTY_STRING = "";
    public static final String F = "|f:";
    public static final String G = "|g:";
    public static final String H = "|h:";
    public static final String I = "|i:";
    public static final String J = "|j:";
    public static final String K = "|k:";
    public static final String N = "|n:";
    public static final String OA_BEGIN = "{o:a";
    public static final String OB_BEGIN = "{o:b";
    public static final String OC_BEGIN = "{o:c";
    public static final String OV_BEGIN = "{o:v";
    public static final String O = "|o:";
    public static final String P = "|p:";
    public static final String Q = "|q:";
    public static final String Q1 = "|q1:";
    public static final String Q2 = "|q2:";
    public static final String Q3 = "|q3:";
    public static final String Q4 = "|q4:";
    public static final String Q5 = "|q5:";
    public static final String Q6 = "|q6:";
    public static final String Q7 = "|q7:";
    public static final String R = "|r:";
    public static final String S1 = "|s1:";
    public static final String S2 = "|s2:";
    public static final String S3 = "|s3:";
    public static final String S = "|s:";
    public static final String SEGMENT_END = "}";
    public static final String SEMI = ":";
    public static final String T1 = "|t1:";
    public static final String T2 = "|t2:";
    public static final String T = "|t:";
    public static final String UNKNOWN = "unknown";
    public static final String U = "|u:";
    public static final String VV = "|vv:";
    public static final String V = "|v:";
    public static final String W2 = "|w2:";
    public static final String W = "|w:";
    public static final String X = "|x:";
    public static final String Y = "|y:";
    public static final String Z = "|z:";

    /**
     * Unlike the delimiter tokens, the version is an instance field, so it is read through an
     * object, as in LcAction's "|vv:2".
     */
    public final String PROTOCOL_VERSION = "2";

    /*
     * Escapes the characters used as delimiters in the message format.
     */
    public static String filter( final String str )
    {
        // Each delimiter is replaced by a three-character sequence made of characters that no
        // later step replaces, so the result is never changed twice; for example "a:b" becomes
        // "a$*$b". Null is returned as null.
        return str != null ? str.replace( "|", "#$#" ).replace( ":", "$*$" ).replace( "{", "@#@" ).replace( "}", "*@*" )
                .replace( "&", "!*!" ).replace( "%", "$!$" ) : str;
    }

    public abstract StringBuilder buildDtMessage();

    public abstract StringBuilder buildRuxitMessage();

    public String createEventData( final boolean toRUXIT )
    {
        // The flag chooses the builder: true gives the RUXIT form and false gives the delimited
        // form.
        final StringBuilder b = toRUXIT ? buildRuxitMessage() : buildDtMessage();

        return b.toString();
    }
}
