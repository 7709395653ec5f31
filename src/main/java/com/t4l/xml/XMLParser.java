/*
 * Reads XML-like text with a hand-written, error-tolerant tokenizer and a recursive descent over
 * tags, building an XMLTag tree under a root named "main". Each constructor parses at once: parse
 * skips to the first '<', then compileTag pulls tokens one at a time from nextToken. nextToken
 * keeps one character of lookahead in ch and the last two characters read in buffer. Syntax
 * problems are printed and parsing goes on; only a first token other than '<' or '<!' throws.
 * getDocumentElement later turns the tree into DOM, reading key tags followed by a value tag as
 * property pairs.
 */
package com.t4l.xml;

import com.t4l.reflect.Reflection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLParser
{
    private static final int debugLevel = 0;

    /**
     * Root of the parsed tree; top-level tags and text become its children and values.
     * _getDocument may replace it for good, and getTags then returns the replacement.
     */
    private XMLTag main = new XMLTag("main",null);

    /**
     * Token kinds stored in Token.kind; Token.toString turns each one back into its source text.
     */
    private static final int
        t_eof = 9,
        t_lt = 10,
        t_ltSlash = 11,
        t_ltBang = 12,
        t_gt = 13,
        t_slash = 14,
        t_eq = 15,
        t_name = 16,
        t_string = 17;

    /**
     * One character of lookahead, not yet part of any token. Every token reader returns with ch on
     * the first character after its token, so nextToken can switch on it straight away.
     */
    private char ch;
    private static final char eofCh = '\uffff';
    /**
     * Whether the last token was '>' or '<'. readNameToken uses lastWasLT to decide whether a
     * leading '?' is dropped, and lastWasGT to decide whether whitespace and '/' end a name at its
     * start.
     */
    private boolean lastWasGT = false;
    private boolean lastWasLT = false;

    /**
     * Count of characters read, starting at 1 for the first; shown in error messages.
     */
    private int offset;
    private Token token, prevToken;
    private InputStreamReader inputStreamReader;
    private BufferedReader bufferedReader;

    /**
     * Nesting depth of compileTag calls, restored in a finally block even when reading throws.
     */
    private int inside = 0;

    /**
     * Parses the whole stream at once; the stream is not closed here, so the caller keeps
     * ownership of it.
     */
    public XMLParser(InputStream in) throws IOException
    {
        int length = 0;

        parse(in);
    }

    /**
     * The file stream is closed even when parsing throws.
     */
    public XMLParser(File file) throws IOException
    {
        FileInputStream in = new FileInputStream(file);
        try
        {
            parse(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * getBytes uses the platform default charset, and the default getInputStreamReader decodes
     * with that same charset, so the text round-trips unless a subclass changes the reader.
     */
    public XMLParser(String string) throws IOException
    {
        parse(new ByteArrayInputStream(string.getBytes()));
    }

    // read tokens to find a '<'
    //
    // <name attr1=value1 attr2="value2" attr3='value3'>
    //         tag
    //         value
    // </name>
    //
    // <!...>

    private void compileTag(XMLTag owner) throws IOException
    {
        // Reads tokens into owner until end of input or a '</'. The '</' is left as the current
        // token so the caller can read its own close tag. On entry, token must already hold the
        // first token.
        try
        {
            inside++;

            boolean tagFound = false, valueFound = false, done = false;

            while(!done)
            {
                switch(token.kind)
                {
                    case t_lt:
                    {
                        // Reads the tag name. A started name runs on across spaces up to '=' or
                        // '>', so "<a x=..." arrives as the single name "a x".
                        nextToken();

                        XMLTag tag = null;

                        if(token.kind==t_name)
                        {
                            String tName = token.name;

                            tag = new XMLTag(token.name, owner);

                            nextToken();

                            // Splits that run-together name. For "a x" followed by '=', the tag is
                            // renamed "a" and "x" becomes the first attribute's name. With no
                            // space, or no '=' after it, the whole name stays the tag name.
                            int i = tName.indexOf(" ");
                            if(token.kind==t_eq && i!=-1)
                            {
                                tag.setName(tName.substring(0,i));
                                tName = tName.substring(i+1);

                                nextToken();
                                if(token.kind==t_string || token.kind==t_name)
                                {
                                    if(tag!=null) tag.addAttribute(new XMLAttribute(tName, token.name));

                                    nextToken();
                                }
                                else
                                {
                                    // Like the later attribute errors, this one is only
                                    // reported.
                                    System.out.println("*** Error: Expected attribute value at offset = "+offset);
                                }
                            }
                        }
                        else
                        {
                            // A '<' without a name still yields a nameless tag, and tokens up to
                            // the next '>' are discarded.
                            tag = new XMLTag(null,owner);
                            System.out.println("*** Error: Missing tag name at offset = "+offset);
                            skip(t_gt);
                        }

                        // Ends on '>', '/' or eof, so afterwards token is always one of those three.
                        boolean attributesDone = false;

                        while(!attributesDone)
                        {
                            switch(token.kind)
                            {
                                case t_gt:
                                {
                                    attributesDone = true;
                                    break;
                                }

                                // In <a x="1" y="2">, x is taken by the split above and y is read
                                // here after the string "1". A missing '=' is reported and the
                                // current token is still tried as the value.
                                case t_name:
                                {
                                    String name = token.name;

                                    nextToken();
                                    if(token.kind==t_eq) nextToken();
                                    else System.out.println("*** Error: Expected '=' at offset = "+offset+".  The name \""+name+"\" needs a '=' after it.");

                                    if(token.kind==t_string||token.kind==t_name)
                                    {
                                        if(tag!=null) tag.addAttribute(new XMLAttribute(name, token.name));

                                        nextToken();
                                    }
                                    else
                                    {
                                        System.out.println("*** Error: Expected attribute value at offset = "+offset);
                                    }

                                    break;
                                }

                                case t_slash:
                                {
                                    attributesDone = true;
                                    break;
                                }

                                case t_eof:
                                {
                                    attributesDone = true;
                                    System.out.println("*** Error: Missing '>' for '<"+tag.getName()+"' tag at offset = "+offset);

                                    break;
                                }

                                default:
                                {
                                    System.out.println("*** Error: Expected attribute at offset = "+offset+" but got a "+Reflection.nameStaticField(XMLParser.class,new Integer(token.kind))+": "+token);

                                    // skip stops on '>' or end of input, so the next pass ends the
                                    // loop.
                                    skip(t_gt);
                                }
                            }
                        }

                        // A '/' before '>', as in <a x="1"/>, closes the tag with no content and
                        // no close tag.
                        if(token.kind==t_slash)
                        {
                            nextToken();
                            if(token.kind==t_gt) nextToken();
                        }
                        else
                        {
                            // Consumes the '>' that ended the start tag.
                            nextToken();

                            // '/' does not end a name once it has started, so "<true/>" arrives as
                            // the name "true/". Names ending in '/' have no content or close tag.
                            boolean simpleBoolean = ( tag.getName()!=null && tag.getName().endsWith("/") );

                            if(!simpleBoolean)
                            {
                                // The recursion reads the content into tag and returns at its '</'
                                // or at end of input.
                                if(tag!=null) compileTag(tag);

                                if(token.kind==t_ltSlash)
                                {
                                    // The close tag's name is read but not used; tokens up to its
                                    // '>' are skipped.
                                    nextToken();
                                    if(token.kind==t_name)
                                    {
                                        if(tag!=null&&!token.name.equals(tag.getName())) {}

                                        nextToken();

                                        if(token.kind==t_gt) nextToken();
                                        else skip(t_gt);
                                    }
                                }
                                else
                                {
                                    // Reached only when the nested call stopped at end of input
                                    // without a close tag; stealChildren is then called on owner
                                    // with the unclosed tag.
                                    owner.stealChildren(tag);
                                }
                            }
                        }

                        // The tag is added only after its whole content is read, yet siblings
                        // still end up in document order.
                        if(tag!=null) owner.addTag(tag);
                        tagFound = true;

                        break;
                    }

                    // Text between tags arrives as one name token running up to the next '<', '>'
                    // or '=', inner spaces included.
                    case t_name:
                    {
                        valueFound = true;
                        owner.addValue(token.name);
                        nextToken();

                        break;
                    }

                    case t_string:
                    {
                        valueFound = true;
                        // The quotes are put back so a quoted string can be told apart from bare
                        // text. In the main demo the value is "<Recorded audio>", quotes included.
                        owner.addValue("\""+token.name+"\"");
                        nextToken();

                        break;
                    }

                    case t_eq:
                    {
                        // A stray '=' in text is kept, so the text a=b gives the three values "a",
                        // "=" and "b".
                        owner.addValue(token.toString());
                        nextToken();

                        break;
                    }

                    case t_ltBang:
                    {
                        // ignore these for now

                        nextToken();
                        // nextToken already dropped the body of '<!' up to its first '>', which is
                        // consumed here; the first '>' inside a comment therefore ends it.
                        if(token.kind==t_gt) nextToken();

                        tagFound = true;

                        break;
                    }

                    case t_eof:
                    case t_ltSlash:
                    {
                        // A '</' is left current for the caller, which reads it as its own close
                        // tag.
                        done = true;

                        break;
                    }

                    default:
                    {
                        // Stray '>' and '/' tokens in content are dropped.
                        nextToken();
                    }
                }
            }
        }
        finally
        {
            inside--;
        }
    }

    /**
     * Returns the live root, not a copy; after getDocumentElement this may be the tag that
     * _getDocument chose.
     */
    public XMLTag getTags()
    {
        return main;
    }

    /**
     * '>', '=', '<' and end of input always end a name; '/' and whitespace end it only when
     * allowWhitespace is false.
     */
    private boolean nameStopChar(char ch, boolean allowWhitespace)
    {
        return ch=='>'||ch=='='||ch=='<'||ch=='/'&&!allowWhitespace||isWhitespace(ch)&&!allowWhitespace||ch==eofCh;
    }

    private char nextCh() throws IOException
    {
        char c = readChar();

        if(c==-1) ch = eofCh;
        else ch = c;

        return ch;
    }

    /**
     * buffer[0] is the character just read and buffer[1] the one before it. readNameToken appends
     * buffer[1] because it advances before copying.
     */
    char[] buffer = new char[2];

    private char readChar() throws IOException
    {
        // Counts every read, including reads at end of input.
        offset++;

        char c = (char)bufferedReader.read();

        buffer[1] = buffer[0];
        buffer[0] = c;

        return c;
    }

    private boolean isWhitespace(char c)
    {
        return c==' '||c=='\t'||c=='\n';
    }

    private Token nextToken() throws IOException
    {
        prevToken = token;

        // Only space, tab and newline count as whitespace between tokens.
        while(ch!=eofCh&&isWhitespace(ch))
        {
            nextCh();
        }

        switch(ch)
        {
            case eofCh:
            {
                token = new Token(t_eof);

                break;
            }

            case '=':
            {
                token = new Token(t_eq); nextCh();

                break;
            }

            // '</' and '<!' are single tokens. For '<!', everything up to the next '>' is dropped
            // here and ch is left on that '>'.
            case '<':
            {
                nextCh();
                if(ch=='/')
                {
                    token = new Token(t_ltSlash);
                    nextCh();
                }
                else if(ch=='!')
                {
                    token = new Token(t_ltBang);
                    nextCh();
                    while(ch!=eofCh&&ch!='>') nextCh();
                }
                else
                {
                    token = new Token(t_lt);
                }

                break;
            }

            // A '/' followed by ordinary text is read again as a name starting with '/', so
            // "/path" in content stays one value. Before '<', '/', '>', '"' or end of input it
            // stays a slash token.
            case '/':
            {
                token = new Token(t_slash); nextCh();

                if(!(ch==eofCh || ch=='<' || ch=='/' || ch=='>' || ch=='"'))
                    token = readNameToken(true);

                break;
            }

            case '>':
            {
                token = new Token(t_gt); nextCh();

                break;
            }

            // Reads up to the next unescaped '"'. A backslash and the character after it are both
            // kept, so \" stays in the value as two characters.
            case '"':
            {
                token = new Token(t_string);

                int ctr = 0;
                boolean canStop = false, inEscape = false, justEscaped = false;

                while(!canStop)
                {
                    nextCh();

                    // End of input also ends the string, keeping what was read so far.
                    if(ch==eofCh || ch=='"' && !inEscape)
                        canStop = true;

                    // stop at a '<' that follows an escaped quote
                    if(ch=='<' && buffer[1]=='"'&& justEscaped)
                        canStop = true;

                    justEscaped = false;

                    if(!inEscape && ch=='\\')
                        inEscape = true;

                    else if(inEscape)
                    {
                        inEscape = false;
                        justEscaped = true;
                    }

                    if(!canStop)
                    {
                        // charArray is shared scratch space that grows by 4096 chars when full.
                        // new String copies the chars, so later tokens may overwrite the array.
                        if(ctr==charArray.length)
                        {
                            char[] t2 = new char[charArray.length+4096];
                            System.arraycopy(charArray,0,t2,0,charArray.length);
                            charArray = t2;
                        }

                        charArray[ctr++] = buffer[0];
                    }
                }

                token.name = new String(charArray,0,ctr);

                // A closing quote is consumed. After a stop on '<', ch stays on that '<', so it
                // starts the next token.
                if(ch=='"') nextCh();

                break;
            }

            default:
            {
                token = readNameToken(false);

                break;
            }
        }

        // These record the token just made, overwriting the value readNameToken set while it read.
        lastWasGT = token.kind==t_gt;
        lastWasLT = token.kind==t_lt;

        // An empty name, as from a lone "?>" whose '?' was dropped, is skipped by reading again,
        // which then yields the '>'.
        if(token.kind==t_name&&token.name.equals(""))
        {
           return nextToken();
        }
        else
        {
            return token;
        }
    }

    /**
     * Scratch buffer shared by string and name reading; it only ever grows.
     */
    char[] charArray = new char[4096];

    /**
     * Reads up to a stop char, copying each character one step late: nextCh moves on first, then
     * buffer[1], the character just passed, is stored. Inside the loop lastWasGT turns true unless
     * '>' is next, so later whitespace and '/' do not end the name; "a b=" gives "a b".
     */
    private Token readNameToken(boolean beginWithSlash) throws IOException
    {
        Token t = new Token(t_name);

        int ctr = 0;

        // Puts back the '/' that the slash case already consumed.
        if(beginWithSlash) charArray[ctr++] = '/';

        while(!nameStopChar(ch,lastWasGT))
        {
            nextCh();

            // '?' is dropped only right after '<' or right before '>', so "<?xml" yields the name
            // "xml" and "?>" is skipped, while text such as "why?.png" keeps it.
            if(buffer[1]!='?' || !(ctr==0 && lastWasLT || ch=='>'))
            {
                if(ctr==charArray.length)
                {
                    char[] t2 = new char[charArray.length+4096];
                    System.arraycopy(charArray,0,t2,0,charArray.length);
                    charArray = t2;
                }

                charArray[ctr++] = buffer[1];
            }

            lastWasGT = ch!='>';
        }

        if(ctr==0) t.name = "";
        else t.name = new String(charArray,0,ctr);

        return t;
    }

    /**
     * Text before the first '<' is discarded.
     */
    private void parse(InputStream is) throws IOException
    {
        inputStreamReader = getInputStreamReader(is);

        bufferedReader = new BufferedReader(inputStreamReader);

        offset = 0;
        nextCh();

        while(ch!=eofCh&&ch!='<')
        {
            nextCh();
        }

        nextToken();

        // Only '<' or '<!' may open the content; anything else, empty input included, throws.
        if(token.kind==t_ltBang||token.kind==t_lt)
        {
            compileTag(main);
        }
        else
        {
            throw new RuntimeException("Unexpected token: \""+token.toString()+"\"");
        }
    }

    /**
     * Decodes with the platform default charset; a subclass can override this to pick another.
     */
    protected InputStreamReader getInputStreamReader(InputStream is)
    {
        return new InputStreamReader(is);
    }

    /**
     * Leaves token on the matching kind, not consumed, or on end of input.
     */
    private void skip(int kind) throws IOException
    {
        while(token.kind!=kind&&token.kind!=t_eof)
        {
            nextToken();
        }
    }

    /**
     * When main.getTag("document") finds a tag, main is replaced by it for good, so getTags
     * returns it afterwards. XMLSaxDocumentWrapper writes a root of that name.
     */
    private Document _getDocument() throws ParserConfigurationException
    {
        if(main.getTag("document")!=null) main = main.getTag("document");

        Document doc = DomFactory.newDocument();

        buildDocument(doc,null,main);

        return doc;
    }

    public org.w3c.dom.Element getDocumentElement() throws ParserConfigurationException
    {
        return _getDocument().getDocumentElement();
    }

    /**
     * Builds one element per XMLTag and appends it to dst, or to doc when dst is null. Attribute
     * names lose their spaces. A "key" tag pairs with the next tag: a key whose value is width,
     * followed by an "integer" tag, gives <property key="width" type="integer"> holding that tag's
     * value. A "child" after a key is built as a nested element and the key is dropped. Names are
     * matched ignoring case.
     */
    private void buildDocument(Document doc, Element dst, XMLTag src)
    {
        Element element = doc.createElement(src.getName());

        for(int i=0;i<src.getAttributeCount();i++)
        {
            XMLAttribute attr = src.getAttribute(i);
            element.setAttribute(cleanAttribName(attr.getName()),attr.getAttribute());
        }

        for(int i=0;i<src.getTagCount();i++)
        {
            XMLTag child = src.getTag(i);

            if(child.getName().equalsIgnoreCase("key"))
            {
                String keyName = child.getValue();

                // i moves past the value tag, so the loop's own i++ then goes to the tag after the
                // pair.
                i++;
                if(i>=src.getTagCount())
                {
                    System.err.println("There was a dangling key \""+keyName+"\" with no value following it.");
                    continue;
                }

                child = src.getTag(i);
                if(child.getName().equalsIgnoreCase("key"))
                {
                    System.err.println("There were two keys in a row in the XML data structure.  The first key \""+keyName+"\" will be ignored.");
                    // Stepping back makes the second key start a new pair on the next pass.
                    i--;
                    continue;
                }

                if(child.getName().equalsIgnoreCase("child"))
                {
                    buildDocument(doc,element,child);
                }
                else
                {
                    Element e1 = doc.createElement("property");
                    e1.setAttribute("key",keyName);
                    e1.setAttribute("type",child.getName());
                    e1.setTextContent(child.getValue());
                    element.appendChild(e1);
                }
            }
            else if(child.getName().equalsIgnoreCase("child"))
            {
                buildDocument(doc,element,child);
            }
            else
            {
                // Only the value is kept; such a tag's own attributes and nested tags are not
                // copied.
                Element e1 = doc.createElement(cleanAttribName(child.getName()));
                e1.setTextContent(child.getValue());
                element.appendChild(e1);
            }
        }

        // Only the outermost call has no dst, so the top tag becomes the document element.
        if(dst==null)
            doc.appendChild(element);
        else
            dst.appendChild(element);
    }

    private String cleanAttribName(String name)
    {
        name = name.replaceAll(" ","");

        return name;
    }

    /**
     * Small demo: the quoted text holds '<' and '>' yet is read as one string value of the string
     * tag, because a string token ends only at a quote.
     */
    public static void main(String[] args) throws Exception
    {
        String xml = "<string>\"<Recorded audio>\"</string>";

        XMLParser p = new XMLParser(xml);
        XMLTag tag = p.getTags();

        System.out.println(tag);
    }

    /**
     * One token. kind is a t_ constant, and name carries the text of name and string tokens,
     * without the quotes for strings.
     */
    private static class Token
    {
        int kind;
        String name;

        Token(int k)
        {
            kind = k;
        }

        public String toString()
        {
            switch(kind)
            {
                case t_eof:return "eof";
                case t_lt:return "<";
                case t_ltSlash:return "</";
                case t_ltBang:return "<!";
                case t_gt:return ">";
                case t_slash:return "/";
                case t_eq:return "=";
                case t_name:return name;
                case t_string:return "\""+name+"\"";
                default:return "Unknown token type: "+kind;
            }
        }
    };
}
