/*
 * Sorts strings in natural order, so that "file9" comes before "file10". compare turns both
 * objects into strings and lowercases them with the locale from Strings.GetLocale when case
 * sensitivity is off. It then calls parse to split each string into alternating word and number
 * tokens and walks the two token arrays position by position. If every shared position ties, the
 * string with fewer tokens sorts first.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Comparator;
import java.util.Vector;

/**
 * <p>The NaturalStringComparator sorts strings naturally.</p>
 * <p>Each string is split into word and number tokens. Words are compared
 * with a Collator, numbers by their value, and numbers sort before words.</p>
 */

public class NaturalStringComparator implements Comparator {

  /**
   * These are instance fields rather than static constants; Token.type holds one of them, and the
   * code tests it with ==.
   */
  int TYPE_WORD = 0, TYPE_NUMBER = 1;

  public NaturalStringComparator() {
  }

  /**
   * Passing false makes compare lowercase both strings before it parses them.
   */
  public NaturalStringComparator( boolean caseSensitive ) {
    this();
    this.caseSensitive = caseSensitive;
  }  
  
  
  /**
   * A word token uses only word. A token built from a BigDecimal fills both value and number;
   * compare reads value, and toString prints number.
   */
  class Token {

    int type; // TYPE_WORD or TYPE_NUMBER
    float number;
    BigDecimal value;
    String word;

    public Token( String s ) {
      this.word = s;
      this.type = TYPE_WORD;
    }

    public Token( float f ) {
      this.number = f;
      this.type = TYPE_NUMBER;
    }

    public Token( BigDecimal d ) {
      this.value = d;
      // The float is only an approximation for toString, so ordering never depends on it.
      this.number = d.floatValue();
      this.type = TYPE_NUMBER;
    }

    public String toString() {

      if( type == TYPE_WORD )
        return "Token[word=\"" + word + "\"]";
      else
        return "Token[number=" + number + "]";
    }
  }

  public int compare( Object obj1, Object obj2 ) {
    
    String s1 = obj1.toString();
    String s2 = obj2.toString();

    if( !isCaseSensitive() ) {
      s1 = s1.toLowerCase(Strings.GetLocale());
      s2 = s2.toLowerCase(Strings.GetLocale());
    }
    
    int l1 =  s1.length();
    int l2 =  s2.length();

    // Empty strings are handled before parsing: two empty strings are equal, and an empty string
    // sorts before any non-empty one.
    if( l1 == 0 && l2 == 0)
      return 0;
    if( l1 == 0 )
      return -1;
    if( l2 == 0 )
      return 1;

    Token[] t1 = parse(s1),
            t2 = parse(s2);

    // min ends up as the shorter token count and max as the longer one.
    int min = t1.length, max = t2.length;
    if( t2.length < min ){
      min = t2.length;
      max = t1.length;
    }
      
    

    for( int idx=0; idx < min; idx++ ) {
      // When a word meets a number at the same position, the number wins: "1a" sorts before "a1".
      if( t1[idx].type == TYPE_WORD && t2[idx].type == TYPE_NUMBER )
        return 1;
      else if( t1[idx].type == TYPE_NUMBER && t2[idx].type == TYPE_WORD )
        return -1;
      else {
        if( t1[idx].type == TYPE_WORD ) {
          // A Collator is fetched for each word pair with the same locale used for lowercasing.
          int c = Collator.getInstance(Strings.GetLocale()).compare(t1[idx].word, t2[idx].word);
          if( c != 0 )
            return c;
        }
        else {
          // Numbers compare by value, e.g. "file9" against "file10" compares 9 with 10, so "file9"
          // comes first.
          int f = t1[idx].value.compareTo(t2[idx].value);
          // BigDecimal.compareTo ignores scale, so "v1.0" and "v1.00" compare equal.
          if( f < 0 )
            return -1;
          else if( f > 0 )
            return 1;
        }
      }
    }
    
    // All shared tokens tied, so the shorter token list comes first: "file" [file] sorts before
    // "file2" [file, 2].
    if( max != min ) 
      if( t1.length < t2.length )
        return -1;
      else 
        return 1;
     
    
    return 0;
  }

  /**
   * Formats tokens like "[ Token[word="a"], Token[number=1.0] ]", with special cases for zero
   * tokens and one token.
   */
  private String toString( Token[] tokens ) {

    if( tokens.length == 0 )
      return "[ ]";
    else if( tokens.length == 1 )
      return "[ " + tokens[0].toString() + " ]";

    StringBuffer sb = new StringBuffer("[ ");
    sb.append(tokens[0].toString());

    for( int idx = 1; idx < tokens.length; idx++ ) {
      sb.append(", ");
      sb.append( tokens[idx].toString() );
    }

    sb.append(" ]");
    return sb.toString();
  }

  /**
   * Characters collect in sb, and the two flags record whether the current run is digits or other
   * characters. Switching kinds flushes sb as a token. For example, "file10.txt" becomes [file,
   * 10, .txt], and "v1.5" becomes [v, 1.5].
   */
  private Token[] parse( String s ) {
    Vector v = new Vector();
    StringBuffer sb = new StringBuffer();

    int i=0;
    char c;

    boolean lastCharWasNumber = false,
      lastCharWasLetter = false;

    while( i<s.length() ) {

      // A dot is taken as a decimal point only if it is not the last character and the current
      // number has no dot yet. So "1.2.3" parses as [1.2, ".", 3].
      c = s.charAt(i);


      // decimal such as .9
      if( c == '.' && i+1 < s.length() && !(lastCharWasNumber && sb.toString().indexOf('.') >= 0) ) {
        char c2 = s.charAt(i+1);
        if( Character.isDigit(c2) ) { // parse to next number
          // A dot followed by a digit ends any pending word, so "a.5" gives [a, 0.5].
          if( lastCharWasLetter && sb.length() > 0 ) {
            v.add(new Token(sb.toString()));
            sb = new StringBuffer();
          }
          sb.append(c);
          sb.append(c2);
          i += 2;
          lastCharWasNumber = true;
          lastCharWasLetter = false;
        } else { // parse to next word
          // A dot that is not followed by a digit ends a pending number and starts a word.
          if( lastCharWasNumber && sb.length() > 0 )  {
            v.add(new Token(new BigDecimal(sb.toString())));
            sb = new StringBuffer();
          }
          sb.append(c);
          i ++;
          lastCharWasLetter = true;
          lastCharWasNumber = false;
        }
        continue;
      }

      if( Character.isDigit(c) ) { // number

        if( lastCharWasLetter && sb.length() > 0 )  {
          v.add(new Token(sb.toString()));
          sb = new StringBuffer();
        }


        sb.append(c);
        i++;
        lastCharWasLetter = false;
        lastCharWasNumber = true;
      } else { // character
        if( lastCharWasNumber && sb.length() > 0 )  {
          v.add(new Token(new BigDecimal(sb.toString())));
          sb = new StringBuffer();
        }

        sb.append(c);
        i++;
        lastCharWasLetter = true;
        lastCharWasNumber = false;
      }
    }

    // The final run is flushed with its type taken from the last flag set.
    if( sb.length() > 0 ) {
      if( lastCharWasLetter )
        v.add(new Token(sb.toString()));
      else
        v.add(new Token(new BigDecimal(sb.toString())));
    }

    

    return (Token[])v.toArray(new Token[v.size()]);
  }

  /**
   * The default is true, so the no-argument constructor compares with case.
   */
  boolean caseSensitive = true;
  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public void setCaseSensitive( boolean caseSensitive ) {
    this.caseSensitive = caseSensitive;
  }
}
