package com.ralvirio.sqlgrinder.editor;

import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSTextStorage;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableRange;
import com.apple.cocoa.foundation.NSStringReference;

public class SQLStylizer {

    /**
     * Scratch range passed to every addAttributesInRange and attributeAtIndex call. Each use sets
     * location and length first, and getAttributeAtIndex lets the storage overwrite it, so no
     * value in it lasts from one call to the next.
     */
    NSMutableRange reusedRange = new NSMutableRange();

    /**
     * Attribute key for the BLACK dictionary; it is the same key string that getAttributeAtIndex
     * reads back.
     */
    static final Object[] keys = {"NSColor"};

    static final Object[] blackValues = {NSColor.blackColor()};
    /**
     * Attribute set that restylizeText applies to non-keyword words and to every space or
     * punctuation character it passes, covering any earlier highlight color.
     */
    static final NSDictionary BLACK = new NSDictionary(blackValues, keys);

    /**
     * Key array shared by the four per-instance dictionaries built in setSyntaxColors.
     */
    static final Object[] _colorKey = {"NSColor"};

    /**
     * Attribute dictionaries rebuilt by setSyntaxColors and handed to addAttributesInRange; each
     * maps the color key to a single color.
     */
    NSDictionary KEYWORD;
    NSDictionary COMMENT;
    NSDictionary TEXT;
    NSDictionary STRING_LITERAL;
    NSDictionary STRING;

    /**
     * Raw colors kept beside the dictionaries so that isKeywordColor and isCommentColor can
     * compare component values with what the storage holds.
     */
    NSColor _keywordColor;
    NSColor _commentColor;
    NSColor _textColor;
    NSColor _stringLiteralColor;
    NSColor _stringColor;

    /**
     * Word-character table indexed by char code. Callers test for a code above 127 first, so any
     * non-ASCII character ends a word and never indexes past the 128 entries.
     */
    static boolean[] alphaNumerics;

    static {
        alphaNumerics = new boolean[128];
        for (int i = 'a'; i <= 'z'; i++) {
            alphaNumerics[i] = true;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            alphaNumerics[i] = true;
        }
        for (int i = '0'; i <= '9'; i++) {
            alphaNumerics[i] = true;
        }
        // '_' and '#' count as word characters, so a run such as select_x or #tmp reaches the
        // keyword test as one word rather than as separate pieces.
        alphaNumerics['_'] = true;
        alphaNumerics['#'] = true;

    }
    /**
     * Lowercase and uppercase spellings are listed separately. The array is handed to keywords.add
     * once and then set to null, so nothing may read it after the first setTextStorage call.
     */
    static String[] keywordsArray = {"absolute", "action", "add", "admin",
            "alias", "all", "allocate", "alter", "and", "any", "are", "as",
            "asc", "assertion", "at", "authorization", "avg", "before",
            "begin", "between", "bit", "bit_length", "boolean", "both",
            "breadth", "by", "cascaded", "case", "cast", "catalog",
            "char_length", "char", "character_length", "character", "check",
            "class", "close", "coalesce", "cobol", "collate", "COLLATION",
            "column", "commit", "completion", "connect", "connection",
            "constraint", "constraints", "constructor", "continue", "convert",
            "corresponding", "count", "create", "cross", "current", "cursor",
            "cycle", "data", "date", "day", "deallocate", "dec", "decimal",
            "declare", "default", "deferrable", "deferred", "delete", "depth",
            "deref", "desc", "describe", "descriptor", "destroy", "destructor",
            "diagnostics", "dictionary", "disconnect", "distinct", "do",
            "domain", "double", "drop", "each", "element", "else", "end",
            "equals", "escape", "except", "exception", "EXEC", "execute",
            "exists", "external", "extract", "false", "fetch", "first",
            "float", "for", "foreign", "found", "from", "full", "function",
            "general", "get", "global", "go", "goto", "grant", "group",
            "having", "hour", "identity", "if", "ignore", "immediate", "in",
            "initially", "inner", "inout", "input", "insensitive", "insert",
            "instead", "int", "integer", "intersect", "into", "is",
            "isolation", "join", "key", "language", "last", "leading",
            "leave", "left", "less", "level", "like", "limit", "local",
            "loop", "lower", "match", "max", "min", "minute", "modify",
            "month", "move", "multiset", "names", "natural", "nchar", "next",
            "no", "none", "not", "null", "numeric", "of", "off", "oid", "old",
            "on", "only", "open", "operation", "operators", "option", "or",
            "order", "others", "out", "outer", "output", "overlaps", "pad",
            "parameter", "partial", "pli", "precision", "preorder", "prepare",
            "preserve", "primary", "prior", "private", "privileges",
            "procedure", "protected", "public", "read", "real", "recursive",
            "ref", "references", "referencing", "relative", "representation",
            "resignal", "restrict", "return", "returns", "revoke", "right",
            "role", "rollback", "routine", "row", "savepoint", "schema",
            "scroll", "search", "second", "section", "select", "sensitive",
            "sequence", "session", "set", "signal", "similar", "size",
            "smallint", "some", "space", "specific", "structure", "substring",
            "sum", "table", "temporary", "than", "then", "there", "time",
            "timestamp", "to", "trailing", "transaction", "translate",
            "translation", "trigger", "trim", "true", "tuple", "type",
            "under", "union", "unique", "unknown", "update", "upper", "usage",
            "user", "using", "validate", "value", "values", "varchar",
            "variable", "variant", "virtual", "varying", "view", "visible",
            "wait", "when", "whenever", "where", "while", "with", "without",
            "work", "write", "year", "zone",

            "ABSOLUTE", "ACTION", "ADD", "ADMIN", "ALIAS", "ALL", "ALLOCATE",
            "ALTER", "AND", "ANY", "ARE", "AS", "ASC", "ASSERTION", "AT",
            "AUTHORIZATION", "AVG", "BEFORE", "BEGIN", "BETWEEN", "BIT",
            "BIT_LENGTH", "BOOLEAN", "BOTH", "BREADTH", "BY", "CASCADED",
            "CASE", "CAST", "CATALOG", "CHAR_LENGTH", "CHAR",
            "CHARACTER_LENGTH", "CHARACTER", "CHECK", "CLASS", "CLOSE",
            "COALESCE", "COBOL", "COLLATE", "COLLATION", "COLUMN", "COMMIT",
            "COMPLETION", "CONNECT", "CONNECTION", "CONSTRAINT",
            "CONSTRAINTS", "CONSTRUCTOR", "CONTINUE", "CONVERT",
            "CORRESPONDING", "COUNT", "CREATE", "CROSS", "CURRENT", "CURSOR",
            "CYCLE", "DATA", "DATE", "DAY", "DEALLOCATE", "DEC", "DECIMAL",
            "DECLARE", "DEFAULT", "DEFERRABLE", "DEFERRED", "DELETE", "DEPTH",
            "DEREF", "DESC", "DESCRIBE", "DESCRIPTOR", "DESTROY", "DESTRUCTOR",
            "DIAGNOSTICS", "DICTIONARY", "DISCONNECT", "DISTINCT", "DO",
            "DOMAIN", "DOUBLE", "DROP", "EACH", "ELEMENT", "ELSE", "END",
            "EQUALS", "ESCAPE", "EXCEPT", "EXCEPTION", "EXEC", "EXECUTE",
            "EXISTS", "EXTERNAL", "EXTRACT", "FALSE", "FETCH", "FIRST",
            "FLOAT", "FOR", "FOREIGN", "FOUND", "FROM", "FULL", "FUNCTION",
            "GENERAL", "GET", "GLOBAL", "GO", "GOTO", "GRANT", "GROUP",
            "HAVING", "HOUR", "IDENTITY", "IF", "IGNORE", "IMMEDIATE", "IN",
            "INITIALLY", "INNER", "INOUT", "INPUT", "INSENSITIVE", "INSERT",
            "INSTEAD", "INT", "INTEGER", "INTERSECT", "INTO", "IS",
            "ISOLATION", "JOIN", "KEY", "LANGUAGE", "LAST", "LEADING",
            "LEAVE", "LEFT", "LESS", "LEVEL", "LIKE", "LIMIT", "LOCAL",
            "LOOP", "LOWER", "MATCH", "MAX", "MIN", "MINUTE", "MODIFY",
            "MONTH", "MOVE", "MULTISET", "NAMES", "NATURAL", "NCHAR", "NEXT",
            "NO", "NONE", "NOT", "NULL", "NUMERIC", "OF", "OFF", "OID", "OLD",
            "ON", "ONLY", "OPEN", "OPERATION", "OPERATORS", "OPTION", "OR",
            "ORDER", "OTHERS", "OUT", "OUTER", "OUTPUT", "OVERLAPS", "PAD",
            "PARAMETER", "PARTIAL", "PLI", "PRECISION", "PREORDER", "PREPARE",
            "PRESERVE", "PRIMARY", "PRIOR", "PRIVATE", "PRIVILEGES",
            "PROCEDURE", "PROTECTED", "PUBLIC", "READ", "REAL", "RECURSIVE",
            "REF", "REFERENCES", "REFERENCING", "RELATIVE", "REPRESENTATION",
            "RESIGNAL", "RESTRICT", "RETURN", "RETURNS", "REVOKE", "RIGHT",
            "ROLE", "ROLLBACK", "ROUTINE", "ROW", "SAVEPOINT", "SCHEMA",
            "SCROLL", "SEARCH", "SECOND", "SECTION", "SELECT", "SENSITIVE",
            "SEQUENCE", "SESSION", "SET", "SIGNAL", "SIMILAR", "SIZE",
            "SMALLINT", "SOME", "SPACE", "SPECIFIC", "STRUCTURE", "SUBSTRING",
            "SUM", "TABLE", "TEMPORARY", "THAN", "THEN", "THERE", "TIME",
            "TIMESTAMP", "TO", "TRAILING", "TRANSACTION", "TRANSLATE",
            "TRANSLATION", "TRIGGER", "TRIM", "TRUE", "TUPLE", "TYPE",
            "UNDER", "UNION", "UNIQUE", "UNKNOWN", "UPDATE", "UPPER", "USAGE",
            "USER", "USING", "VALIDATE", "VALUE", "VALUES", "VARCHAR",
            "VARIABLE", "VARIANT", "VIRTUAL", "VARYING", "VIEW", "VISIBLE",
            "WAIT", "WHEN", "WHENEVER", "WHERE", "WHILE", "WITH", "WITHOUT",
            "WORK", "WRITE", "YEAR", "ZONE"};
    /**
     * Keyword set shared by every instance, filled lazily on the first setTextStorage call and
     * queried with the text reference plus a start index and length.
     */
    static Constants keywords;

    NSTextStorage _textStorage;
    /**
     * String view of _textStorage cached by setTextStorage; both scanning methods read characters
     * through it, so it must be replaced whenever the storage is.
     */
    NSStringReference _textStr;


    /**
     * Uses blue keywords, red comments, light gray double-quoted literals and magenta
     * single-quoted strings.
     */
    public SQLStylizer(NSTextStorage textStorage) {
        this(textStorage,
                NSColor.blueColor(),
                NSColor.redColor(),
                NSColor.lightGrayColor(),
                NSColor.magentaColor());
    }

    /**
     * setTextStorage runs before setSyntaxColors, so the keyword set exists before any color is
     * set; no text is colored until a stylize method is called.
     */
    public SQLStylizer(NSTextStorage textStorage,
            NSColor keywordColor,
            NSColor commentColor,
            NSColor stringLiteralColor,
            NSColor stringColor) {

        setTextStorage(textStorage);
        setSyntaxColors(keywordColor,
                commentColor,
                stringLiteralColor,
                stringColor);
    }

    /**
     * Builds new dictionaries but recolors nothing already in the storage. Text colored earlier
     * keeps its old colors, and from then on isKeywordColor and isCommentColor match only the new
     * colors.
     */
    public void setSyntaxColors(NSColor keywordColor,
            NSColor commentColor,
            NSColor stringLiteralColor,
            NSColor stringColor) {

        Object[] keywordValues = {keywordColor};
        KEYWORD = new NSDictionary(keywordValues, _colorKey);
        _keywordColor = keywordColor;

        Object[] commentValues = {commentColor};
        COMMENT = new NSDictionary(commentValues, _colorKey);
        _commentColor = commentColor;

        Object[] stringLiteralValues = {stringLiteralColor};
        STRING_LITERAL = new NSDictionary(stringLiteralValues, _colorKey);
        _stringLiteralColor = stringLiteralColor;

        Object[] stringValues = {stringColor};
        STRING = new NSDictionary(stringValues, _colorKey);
        _stringColor = stringColor;
    }

    /**
     * Caches the storage and its string reference. On the first call for the whole class it fills
     * the shared keyword set, calling add, setMulConst and finish in that order and only once; the
     * null test guards this because keywordsArray is gone afterwards.
     */
    public void setTextStorage(NSTextStorage textStorage) {
        _textStorage = textStorage;
        _textStr = _textStorage.stringReference();

        if (keywords == null) {
            keywords = new Constants();
            keywords.add(keywordsArray);
            keywordsArray = null;
            keywords.setMulConst(3.66f);
            keywords.finish();
        }
    }

    public NSTextStorage getTextStorage() {
        return _textStorage;
    }

    /**
     * Colors the whole text, starting from index 0.
     */
    public void stylizeText() {
        stylizeText(0);
    }

    /**
     * Single forward pass from startIndex that adds keyword, comment and quote colors. It never
     * applies black, so a word that stops being a keyword keeps its old color. wordStart holds the
     * index where the current run of word characters began, or -1 outside a word. A startIndex
     * inside a word or quote is scanned as if the text began there.
     */
    public void stylizeText(int startIndex) {
        int wordStart = -1;
        NSStringReference str = _textStr;
        int length = str.length();
        nextChar:
        for (int i = startIndex; i < length; i++) {
            char nextChar = str.characterAtIndex(i);
            // A non-word character closes any open word, which is then tested as the range from
            // wordStart up to i. In "select x" the space at 6 tests the range 0..6, which is
            // colored when contains reports a hit.
            if (nextChar > 127 || !alphaNumerics[nextChar]) {
                if (wordStart != -1) {
                    if (keywords.contains(str, wordStart, i - wordStart)) {
                        reusedRange.setLocation(wordStart);
                        reusedRange.setLength(i - wordStart);
                        _textStorage.addAttributesInRange(KEYWORD,
                                reusedRange);
                    }
                    wordStart = -1;
                }
            }
            else if (wordStart == -1) {
                wordStart = i;
            }

            // '/' is not a word character, so any open word was already closed above before the
            // comment check.
            if (nextChar == '/') {
                if (i + 1 < length &&
                        str.characterAtIndex(i + 1) == '*') {
                    int j = i + 2;
                    while (j < length && (str.characterAtIndex(j) != '*' ||
                            j + 1 >= length || (str.characterAtIndex(j + 1) != '/'))) {
                        j++;
                    }

                    if (j < length) {     // FOUND END OF COMMENT
                        j += 2;
                        reusedRange.setLocation(i);
                        reusedRange.setLength(j - i);
                        _textStorage.addAttributesInRange(COMMENT,
                                reusedRange);
                        i = j - 1;
                    }
                    else {              // FOUND BEGINNING BUT NOT END
                        // An unclosed comment colors everything to the end, and i = length ends
                        // the scan.
                        reusedRange.setLocation(i);
                        reusedRange.setLength(length - i);
                        _textStorage.addAttributesInRange(COMMENT,
                                reusedRange);
                        i = length;
                    }
                    wordStart = -1;
                }
            }
            else if (nextChar == '"' &&
                    //                    skips two things…not one, quote that
                    //                    is escaped '\' and inside a string
                    (i == 0 || (str.characterAtIndex(i - 1) != '\\' &&
                    str.characterAtIndex(i - 1) != '\'')
                    )
                    ) {
                // A '"' opens a literal only when the character before it is neither a backslash
                // nor a single quote. The scan looks for the next '"' not preceded by a backslash.
                // Inside this branch nextChar is always '"', so STRING_LITERAL is the dictionary
                // applied on every exit.
                for (int j = i + 1; j < length; j++) {
                    char stringChar = str.characterAtIndex(j);
                    if (stringChar == '"') {       // potential end of sequence
                        // A quote right after a backslash counts as escaped and scanning goes on.
                        // In "a\"b" the inner quote at 3 does not close; the quote at 5 does,
                        // giving a range of length 6.
                        if (str.characterAtIndex(j - 1) != '\\') {
                            reusedRange.setLocation(i);
                            reusedRange.setLength(j - i + 1);
                            if (nextChar == '\'') {
                                _textStorage.addAttributesInRange(STRING,
                                        reusedRange);
                            }
                            else {
                                _textStorage.addAttributesInRange(
                                        STRING_LITERAL, reusedRange);
                            }
                            // Setting i = j and continuing the outer label lets the loop's
                            // increment step past the closing quote. The range length j - i + 1
                            // covers both quotes.
                            i = j;
                            wordStart = -1;
                            continue nextChar;
                        }
                    }
                    else if (stringChar == '\n') {  //   end of line w/out end of sequence
                        // A line break ends an unclosed literal, and the range stops before the
                        // newline. Because i = j, the increment then skips the newline itself.
                        reusedRange.setLocation(i);
                        reusedRange.setLength(j - i);
                        if (nextChar == '\'') {
                            _textStorage.addAttributesInRange(STRING,
                                    reusedRange);
                        }
                        else {
                            _textStorage.addAttributesInRange(
                                    STRING_LITERAL, reusedRange);
                        }
                        i = j;
                        wordStart = -1;
                        continue nextChar;

                    }
                }
                // The text ended with no closing quote and no newline, so the rest is colored and
                // i = length ends the scan.
                reusedRange.setLocation(i);
                reusedRange.setLength(length - i);
                if (nextChar == '\'') {
                    _textStorage.addAttributesInRange(STRING, reusedRange);
                }
                else {
                    _textStorage.addAttributesInRange(STRING_LITERAL,
                            reusedRange);
                }

                i = length;
            }
            else if (nextChar == '\'' &&
                    (i == 0 || (str.characterAtIndex(i - 1) != '\\' &&
                    str.characterAtIndex(i - 1) != '"')
                    )
                    ) {
                // Same scan for single-quoted strings, which open only when the preceding
                // character is neither a backslash nor '"'. Here nextChar is always '\'', so
                // STRING is applied.
                for (int j = i + 1; j < length; j++) {
                    char stringChar = str.characterAtIndex(j);
                    if (stringChar == '\'') {       // potential end of sequence
                        if (str.characterAtIndex(j - 1) != '\\') {
                            reusedRange.setLocation(i);
                            reusedRange.setLength(j - i + 1);
                            if (nextChar == '\'') {
                                _textStorage.addAttributesInRange(STRING,
                                        reusedRange);
                            }
                            else {
                                _textStorage.addAttributesInRange(
                                        STRING_LITERAL, reusedRange);
                            }
                            i = j;
                            wordStart = -1;
                            continue nextChar;
                        }
                    }
                    else if (stringChar == '\n') {  //   end of line w/out end of sequence
                        reusedRange.setLocation(i);
                        reusedRange.setLength(j - i);
                        if (nextChar == '\'') {
                            _textStorage.addAttributesInRange(STRING,
                                    reusedRange);
                        }
                        else {
                            _textStorage.addAttributesInRange(
                                    STRING_LITERAL, reusedRange);
                        }
                        i = j;
                        wordStart = -1;
                        continue nextChar;

                    }
                }
                reusedRange.setLocation(i);
                reusedRange.setLength(length - i);
                if (nextChar == '\'') {
                    _textStorage.addAttributesInRange(STRING, reusedRange);
                }
                else {
                    _textStorage.addAttributesInRange(STRING_LITERAL,
                            reusedRange);
                }
                i = length;
            }
        }
        // A word that runs to the end of the text has no closing character to trigger the test
        // inside the loop, so it is tested here.
        if (wordStart != -1 && keywords.contains(str, wordStart, length - wordStart)) {   // FINISHES OFF LAST WORD
            reusedRange.setLocation(wordStart);
            reusedRange.setLength(length - wordStart);
            _textStorage.addAttributesInRange(KEYWORD, reusedRange);
        }
    }


    /**
     * Rescans after an edit of length characters at start, resetting words and punctuation to
     * black before re-adding highlight colors. end is the last edited index, and inside the edit
     * everything is recolored. Once i is past end, a word or comment that already has the color it
     * would get ends the scan. The color of the character before start decides whether start lies
     * inside a comment.
     */
    public void restylizeText(int start, int length) {
        int wordStart = -1;
        // An edit of 3 characters at 10 gives end = 12. An empty edit gives end = start - 1, so no
        // index counts as inside it.
        int end = start + length - 1;

        // With start 0 there is no earlier character, so black stands for "not in a comment".
        NSColor previousCharColor = NSColor.blackColor();
        if (start > 0) {
            previousCharColor = getAttributeAtIndex(start - 1);
        }

        NSStringReference str = _textStr;

        // A null text reference leaves strLength at 0, so the scanning loop does not run.
        int strLength = 0;
        if (str != null) {
            strLength = str.length();
        }

        // A one-character text is set black up front, clearing any color it carried.
        if (strLength == 1) {
            reusedRange.setLocation(0);
            reusedRange.setLength(1);
            _textStorage.addAttributesInRange(BLACK, reusedRange);
        }

        // Scanning resumes here with no word open, even when start falls inside a word, so only
        // the part of that word from start on is tested.
        int i = start;
        if (isCommentColor(previousCharColor)) {
            // inside a comment, or just after its "*/": skip to its end
            int j;
            for (j = Math.max(i - 2, 0); j < strLength && (str.characterAtIndex(j) != '*' ||
                    j + 1 >= strLength || str.characterAtIndex(j + 1) != '/'); j++) {
            }

            if (j >= strLength) {
                return;              // NO END OF COMMENT FOUND

            }
            i = j + 2;                //END OF COMMENT FOUND
        }

        // Starts as a non-word character so the final word check is skipped when the loop body
        // never runs.
        char nextChar = '\n';

        for (; i < strLength; i++) {
            nextChar = str.characterAtIndex(i);
            if (nextChar > 127 || !alphaNumerics[nextChar]) {
                if (wordStart != -1) {
                    if (keywords.contains(str, wordStart, i - wordStart)) {
                        // Inside the edit (i < end) a keyword is always recolored. Past it, a
                        // keyword already in the keyword color ends the scan, and the text beyond
                        // is left as it is. At i == end a correctly colored word is neither
                        // recolored nor a reason to stop. The | operator evaluates both sides, so
                        // the stored color is read every time.
                        if (!isKeywordColor(getAttributeAtIndex(
                                wordStart)) | i < end) {
                            reusedRange.setLocation(wordStart);
                            reusedRange.setLength(i - wordStart);
                            _textStorage.addAttributesInRange(KEYWORD,
                                    reusedRange);
                        }
                        else if (i > end) {
                            break;
                        }
                    }
                    else if (!isBlackColor(getAttributeAtIndex(wordStart)) |
                            i < end) {
                        reusedRange.setLocation(wordStart);
                        reusedRange.setLength(i - wordStart);
                        _textStorage.addAttributesInRange(BLACK, reusedRange);
                    }
                    else if (i > end) {
                        break;
                    }

                    wordStart = -1;
                }
                // Every non-word character is set black one at a time. A '/', '"' or '\'' handled
                // below is painted black first and then covered by the comment or quote color.
                reusedRange.setLocation(i);
                reusedRange.setLength(1);
                _textStorage.addAttributesInRange(BLACK, reusedRange);
            }
            else if (wordStart == -1) {
                wordStart = i;
            }
            if (nextChar == '/') {
                if (i + 1 < strLength &&
                        str.characterAtIndex(i + 1) == '*') {
                    int j = i + 2;
                    while (j < strLength && (str.characterAtIndex(j) != '*' ||
                            j + 1 >= strLength || (str.characterAtIndex(j + 1) != '/'))) {
                        j++;
                    }

                    if (j < strLength) {   //  FOUND END OF COMMENT
                        j += 2;
                        // Past the edit, a comment whose '/' already has the comment color ends
                        // the scan. Otherwise the comment is recolored and i jumps to its closing
                        // '/'.
                        if (!isCommentColor(getAttributeAtIndex(i)) |
                                i < end) {
                            reusedRange.setLocation(i);
                            if (j > strLength) {   //       WE ARE AT END OF STRING
                                reusedRange.setLength(j - i - 1);
                            }
                            else {
                                reusedRange.setLength(j - i);
                            }
                            _textStorage.addAttributesInRange(COMMENT,
                                    reusedRange);
                            i = j - 1;
                        }
                        else if (i > end) {
                            break;
                        }
                    }
                    else {                 //    FOUND BEGINNING BUT NOT END
                        // An unclosed comment colors through the end of the text and ends the
                        // scan.
                        reusedRange.setLocation(i);
                        reusedRange.setLength(strLength - i);
                        _textStorage.addAttributesInRange(COMMENT,
                                reusedRange);
                        i = strLength;
                    }
                    wordStart = -1;
                }
            }
            else if (nextChar == '"' &&
                    //              skips two things…not one, quote that
                    //              is escaped '\' and inside a string
                    (i == 0 || (str.characterAtIndex(i - 1) != '\\' &&
                    str.characterAtIndex(i - 1) != '\'')
                    )
                    ) {
                // Re-reads the length and scans for the closing quote as stylizeText does, but
                // break leaves only this while, so the for's increment then steps past the closing
                // quote or newline. Here the newline is included in the colored range. If the text
                // ends before either one, nothing is colored and the outer scan resumes at the
                // character after the opening quote.
                int currentStringLength = str.length();
                int j = i + 1;
                while (j < currentStringLength) {
                    try {
                        char stringChar = str.characterAtIndex(j);
                        if (stringChar == '"') {       // potential end of sequence
                            if (str.characterAtIndex(j - 1) != '\\') {
                                reusedRange.setLocation(i);
                                reusedRange.setLength(j - i + 1);
                                if (nextChar == '\'') {
                                    _textStorage.addAttributesInRange(STRING,
                                            reusedRange);
                                }
                                else {
                                    _textStorage.addAttributesInRange(
                                            STRING_LITERAL,
                                            reusedRange);
                                }
                                i = j;
                                wordStart = -1;
                                break;

                            }
                        }
                        else if (stringChar == '\n') {  //  end of line w/out end of sequence
                            reusedRange.setLocation(i);
                            reusedRange.setLength(j - i + 1);
                            if (nextChar == '\'') {
                                _textStorage.addAttributesInRange(STRING,
                                        reusedRange);
                            }
                            else {
                                _textStorage.addAttributesInRange(
                                        STRING_LITERAL,
                                        reusedRange);
                            }
                            i = j;
                            wordStart = -1;
                            break;
                        }
                        j++;
                    }
                    catch (Exception e) {
                        // If reading a character throws, the literal is colored from the quote
                        // through the end of the text and the scan ends.
                        reusedRange.setLocation(i);
                        reusedRange.setLength(strLength - i);
                        if (nextChar == '\'') {
                            _textStorage.addAttributesInRange(STRING,
                                    reusedRange);
                        }
                        else {
                            _textStorage.addAttributesInRange(
                                    STRING_LITERAL,
                                    reusedRange);
                        }
                        i = strLength;
                        break;
                    }
                }
            }
            else if (nextChar == '\'' &&
                    //              skips two things…not one, quote that
                    //              is escaped '\' and inside a string
                    (i == 0 || (str.characterAtIndex(i - 1) != '\\' &&
                    str.characterAtIndex(i - 1) != '"')
                    )
                    ) {

                // Single-quoted strings follow the same steps and always get STRING. This catch
                // handles only ArrayIndexOutOfBoundsException.
                int currentStringLength = str.length();
                int j = i + 1;
                while (j < currentStringLength) {
                    try {
                        char stringChar = str.characterAtIndex(j);
                        if (stringChar == '\'') {       // potential end of sequence
                            if (str.characterAtIndex(j - 1) != '\\') {
                                reusedRange.setLocation(i);
                                reusedRange.setLength(j - i + 1);
                                if (nextChar == '\'') {
                                    _textStorage.addAttributesInRange(STRING,
                                            reusedRange);
                                }
                                else {
                                    _textStorage.addAttributesInRange(
                                            STRING_LITERAL,
                                            reusedRange);
                                }
                                i = j;
                                wordStart = -1;
                                break;
                            }
                        }
                        else if (stringChar == '\n') {  //   end of line w/out end of sequence
                            reusedRange.setLocation(i);
                            reusedRange.setLength(j - i + 1);
                            if (nextChar == '\'') {
                                _textStorage.addAttributesInRange(STRING,
                                        reusedRange);
                            }
                            else {
                                _textStorage.addAttributesInRange(
                                        STRING_LITERAL,
                                        reusedRange);
                            }
                            i = j;
                            wordStart = -1;
                            break;
                        }
                        j++;
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        reusedRange.setLocation(i);
                        reusedRange.setLength(strLength - i);
                        if (nextChar == '\'') {
                            _textStorage.addAttributesInRange(STRING,
                                    reusedRange);
                        }
                        else {
                            _textStorage.addAttributesInRange(
                                    STRING_LITERAL,
                                    reusedRange);
                        }
                        i = strLength;
                        break;
                    }
                }
            }
        }

//                          FINISHES OFF LAST WORD
        if (nextChar <= 127 && alphaNumerics[nextChar] && wordStart >= 0) {
            // Reached only when the last character read is a word character and a word is open,
            // which means the loop hit the end inside a word. That word is colored keyword or
            // black without the already-colored test. An early break leaves nextChar as the
            // non-word character that caused it, so this step is skipped then.
            if (keywords.contains(str, wordStart, i - wordStart)) {
                reusedRange.setLocation(wordStart);
                reusedRange.setLength(i - wordStart);
                _textStorage.addAttributesInRange(KEYWORD, reusedRange);
            }
            else {
                reusedRange.setLocation(wordStart);
                reusedRange.setLength(i - wordStart);
                _textStorage.addAttributesInRange(BLACK, reusedRange);
            }
        }
    }


    /**
     * Counts only colors in the calibrated white space whose white component is exactly 0. A black
     * stored in any other color space returns false, so restylizeText repaints it.
     */
    public boolean isBlackColor(NSColor color) {
        if (!color.colorSpaceName().
                equals("NSCalibratedWhiteColorSpace")) {
            return false;
        }
        return color.whiteComponent() == 0;
    }

    /**
     * Compares red, green and blue exactly with the stored keyword color and ignores alpha. A
     * color outside the calibrated RGB space never matches, including a keyword color given in
     * another space, so restylizeText then recolors keywords each time it meets them.
     */
    public boolean isKeywordColor(NSColor color) {
        if (!color.colorSpaceName().
                equals("NSCalibratedRGBColorSpace")) {
            return false;
        }

        return color.redComponent() == this._keywordColor.redComponent() &&
                color.blueComponent() == this._keywordColor.blueComponent() &&
                color.greenComponent() == this._keywordColor.greenComponent();
    }

    /**
     * Same exact test against the comment color. restylizeText relies on it both to learn whether
     * start lies in a comment and to stop at a comment that is already colored.
     */
    public boolean isCommentColor(NSColor color) {
        if (!color.colorSpaceName().
                equals("NSCalibratedRGBColorSpace")) {
            return false;
        }

        return color.redComponent() == this._commentColor.redComponent() &&
                color.blueComponent() == this._commentColor.blueComponent() &&
                color.greenComponent() == this._commentColor.greenComponent();
    }

    /**
     * Reads the color at index through the shared reusedRange, which the storage overwrites with
     * the attribute's effective range; index must lie within the text. A character with no color
     * attribute is reported as black.
     */
    NSColor getAttributeAtIndex(int index) {

        reusedRange.setLocation(index);
        reusedRange.setLength(1);
        NSColor color = (NSColor)_textStorage.attributeAtIndex(
                "NSColor",
                index,
                reusedRange);
        if (color == null) {
            color = NSColor.blackColor();
        }
        return color;
    }

    /**
     * Strips any beginning comment from a statement.
     */
    public String stripLeadingComments(String text) {
        int length = text.length();
        int startIndex = 0;
        boolean foundComment = false;
        for (int i = startIndex; i < length; i++) {
            if (text.charAt(i) != '/') {
                break;
            }
            if (i + 1 < length &&
                    text.charAt(i + 1) == '*') {
                int j = i + 2;
                while (j < length && (text.charAt(j) != '*' ||
                        j + 1 >= length || (text.charAt(j + 1) != '/'))) {
                    j++;
                }

                if (j < length) {     // FOUND END OF COMMENT
                    j += 2;
                    i = j - 1;
                }
                else {              // FOUND BEGINNING BUT NOT END
                    // For an unclosed comment i is set to the last index, so the increment below
                    // brings startIndex to length and an empty string is returned.
                    i = length - 1;
                }
                foundComment = true;
            }
            startIndex = i;
            if (foundComment) {
                break;
            }
        }
        if (text.length() > 0) {            // FIX POSSIBLE \N
            // startIndex sits on the comment's closing '/', so one step moves past it. A
            // startIndex of 0 means no comment was removed, so nothing is skipped.
            if (startIndex > 0) {
                startIndex++;
            }

            if (startIndex < length && text.charAt(startIndex) == '\n') {
                startIndex++;
            }
        }

        // Empty input skips both adjustments and yields an empty string.
        return text.substring(startIndex, text.length());
    }

}
