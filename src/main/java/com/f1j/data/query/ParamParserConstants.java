/*
 * Shared marker characters and regular expressions for parameter syntax. Each pattern is anchored
 * with \A and so matches only at the start of its input.
 */
package com.f1j.data.query;

import java.util.regex.Pattern;

public interface ParamParserConstants
{
    //Constants
    char START_PARAM = ':';
    char START_OUTPUT = '|';
    /**
     * '?' is both the adhoc include marker after ':' and the standalone unnamed marker.
     */
    char ADHOC_TRUE_MARKER = '?';
    char ADHOC_FALSE_MARKER = '!';
    char PARAM_MARKER = '?';
    char SQL_WILDCARD = '%';
    char START_ADHOC_COLUMN = '(';
    char END_ADHOC_COLUMN = ')';

    Pattern PARAM_PATTERN_ADHOCCOLUMNS_REQUIRED = Pattern.compile("(?:\\A\\:(\\w+)\\|(\\w*)(%?))|(?:\\A([\\:|\\|])(\\w+)(%?))|(?:\\A\\:([?!])(\\w+)\\((.*?[^\\\\])\\)(%?))");
    Pattern PARAM_PATTERN_ADHOCCOLUMNS_NOT_REQUIRED = Pattern.compile("(?:\\A\\:(\\w+\\|\\w*)(%?))|(?:\\A([\\:|\\|])(\\w+)(%?))|(?:\\A\\:([?!])(\\w+)(?:\\((.*?[^\\\\])\\))?(%?))");
    Pattern OLD_ADHOC_PATTERN = Pattern.compile("\\A(%?:[?!])(\\w++)(?!\\()(%?)");
}
