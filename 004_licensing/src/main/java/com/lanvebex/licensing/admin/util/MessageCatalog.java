/*
 * Looks up localized message strings by catalog name and key. The constructor maps a Locale to a
 * language folder under resources/msgcatalog and, on first use, reads the CATInstallPath variable
 * into the static _path shared by all instances. get calls getCatalog, which searches each _path
 * directory for the language .CATNls file and the root .CATRsc file, parses them with
 * CATNlsProperties, merges them and caches the result in a static map. A key missing from a
 * non-English catalog is retried in English, and a key found nowhere comes back as "!key!".
 */
package com.lanvebex.licensing.admin.util;

import com.lanvebex.licensing.util.Misc;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class MessageCatalog
{
  /**
   * When true, getLocale2NLS leaves charset unresolved, so load gets null and falls back to the
   * platform default decoding.
   */
  public static boolean useDefaultCodePage = false;

  private final static class Locale2NLS
  {
    public String language, country, charsetName, folder;

    /**
     * Resolved lazily from charsetName and kept on the shared table entry, so later changes to
     * useDefaultCodePage do not clear it.
     */
    public Charset charset;

    public Locale2NLS(String language, String country, String charsetName, String folder)
    {
      this.language = language;
      this.country = country;
      this.charsetName = charsetName;
      this.folder = folder;
    }
  };

  private final static Locale2NLS[] Locale2NLSList = new Locale2NLS[]
  {
      new Locale2NLS("en", "", "8859_1", ""), new Locale2NLS("fr", "", "8859_1", "French"), new Locale2NLS("de", "", "8859_1", "German"),
      new Locale2NLS("da", "", "8859_1", "Danish"), new Locale2NLS("nl", "", "8859_1", "Dutch"), new Locale2NLS("fi", "", "8859_1", "Finnish"),
      new Locale2NLS("is", "", "8859_1", "Icelandic"), new Locale2NLS("it", "", "8859_1", "Italian"), new Locale2NLS("no", "", "8859_1", "Norwegian"),
      new Locale2NLS("pt", "", "8859_1", "Portuguese"), new Locale2NLS("es", "", "8859_1", "Spanish"), new Locale2NLS("sv", "", "8859_1", "Swedish"),
      new Locale2NLS("pl", "", "ISO8859-2", "Polish"), new Locale2NLS("cs", "", "ISO8859-2", "Czech"), new Locale2NLS("ru", "", "ISO8859-5", "Russian"),
      new Locale2NLS("ja", "", "SJIS", "Japanese"), new Locale2NLS("ko", "", "EUC-KR", "Korean"), new Locale2NLS("zh", "CN", "EUC-CN", "Simplified_Chinese"),
      new Locale2NLS("zh", "TW", "EUC-TW", "Traditional_Chinese")
  };

  /**
   * The first entry with the same language wins when either country is empty or both are equal;
   * for example zh_TW skips "zh/CN" and takes "zh/TW", while plain "zh" takes "zh/CN". An unknown
   * language gets entry 0, English, whose folder is empty.
   */
  private final static Locale2NLS getLocale2NLS(Locale locale)
  {
    Locale2NLS nls2locale = Locale2NLSList[0];

    String language = locale.getLanguage();
    String country = locale.getCountry();
    for (Locale2NLS nls : Locale2NLSList)
      if (language.equals(nls.language) && ((country.isEmpty()) || (nls.country.isEmpty()) || (country.equals(nls.country))))
      {
        nls2locale = nls;
        break;
      }

    if ((nls2locale.charset == null) && (!useDefaultCodePage))
      nls2locale.charset = Charset.forName(nls2locale.charsetName);

    return nls2locale;
  }

  /**
   * Parses lines of the form key = "text" , "more" ; where comma-joined strings, possibly on
   * several lines, are concatenated and a semicolon stores the entry. A key starting with // marks
   * a comment line.
   */
  public static class CATNlsProperties extends Properties
  {

    private String BLANK_CHARSET = " \t";

    private String SEPARATOR_CHARSET = "=";

    private String NEWLINE_CHARSET = "\n\r";

    private char SPECIAL_CHAR = '\\';

    /**
     * Each pair is {decoded char, escape letter}; readString maps the letter after a backslash to
     * column 0, and any other letter is kept as is, so "\x" gives 'x'.
     */
    private char[][] ENCODER_TAB = {
        {
            SPECIAL_CHAR, SPECIAL_CHAR
        }, {
            '\"', '\"'
        }, {
            '\r', 'r'
        }, {
            '\n', 'n'
        }, {
            '\t', 't'
        }
    };

    private Reader _input;

    private int curChar, lineNb, colNb;

    private StringBuilder _buffer, _curLine;

    public CATNlsProperties()
    {
      lineNb = 1;
      colNb = 0;
      _buffer = new StringBuilder();
      _curLine = new StringBuilder();
    }

    public void load(InputStream inStream, Charset charset) throws IOException
    {
      // The pushback capacity matches the 32-byte probe, so every probed byte can be returned to
      // the stream.
      InputStream in = new PushbackInputStream(inStream, 32);

      byte[] b32 = new byte[32];
      DataInputStream data = new DataInputStream(in);
      // A file shorter than 32 bytes is probed on the bytes it has.
      int len = 0, n;
      while (len < b32.length && (n = data.read(b32, len, b32.length - len)) != -1)
        len += n;

      String indication = "<meta charset=\"UTF-8\"/>";
      String s = new String(b32, 0, len);
      if (s.indexOf(indication) == -1)
      {
        ((PushbackInputStream) in).unread(b32, 0, len);
        _input = new BufferedReader(charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset));
      }
      else
      {
        // Bytes after the last newline are pushed back in reverse, which restores their order and
        // drops the marker line. With no newline, all probed bytes go back.
        for (int x = len - 1; x >= 0; x--)
        {
          if (b32[x] == '\n')
            break;
          ((PushbackInputStream) in).unread(b32[x]);
        }
        _input = new BufferedReader(new InputStreamReader(in, Misc.UTF8Charset));
      }

      // The finally block nulls the reader and buffers, so each instance can load only one stream.
      try
      {
        // Primes curChar; every helper works on this one-character lookahead.
        nextChar();
        while (processLine())
          ;
      }
      finally
      {
        _input = null;
        _buffer = null;
        _curLine = null;
      }
    }

    /**
     * Returns false at end of input and also on a malformed line, such as one with no '=' or with
     * no ',' or ';' after a string, which ends the whole load and ignores the remaining lines.
     */
    private boolean processLine() throws IOException
    {
      skipChars(BLANK_CHARSET + NEWLINE_CHARSET);
      if (curChar == -1)
        return false;

      String key = readUntil(BLANK_CHARSET + SEPARATOR_CHARSET + NEWLINE_CHARSET);
      skipChars(BLANK_CHARSET);

      if (key.startsWith("//"))
      {
        readUntil(NEWLINE_CHARSET);
        return true;
      }

      // A missing '=' stops parsing rather than skipping to the next line.
      if (!readChar('=', BLANK_CHARSET))
        return false;

      String value = "";
      while (true)
      {
        skipChars(BLANK_CHARSET + NEWLINE_CHARSET);
        value += readString();
        skipChars(BLANK_CHARSET);
        if (curChar == ';')
        {
          nextChar();

          // There may be string concatenations to process
          int offset = 0;
          int nextLevel, endLevel;
          // Removes a quote, comma, whitespace, quote sequence from the decoded text; for example
          // "x\", \"y" decodes to x", "y, nextLevel is 1, endLevel is 4, the only char between is
          // a space, so the value becomes xy.
          while ((nextLevel = value.indexOf("\",", offset)) != -1)
          {
            if ((endLevel = value.indexOf('\"', nextLevel + 2)) != -1)
            {
              boolean onlySpace = true;
              for (int i = nextLevel + 2; i < endLevel; i++)
                if (!Character.isWhitespace(value.charAt(i)))
                {
                  onlySpace = false;
                  break;
                }

              if (onlySpace)
                value = value.substring(0, nextLevel) + value.substring(endLevel + 1);
              // After a removal the scan restarts at the same index, since new text now sits
              // there; otherwise it moves one past.
              offset = onlySpace ? nextLevel : nextLevel + 1;
            }
            else
              break;
          }

          put(key, value);
          return true;
        }
        if (curChar != ',')
          return false;
        nextChar();
      }
    }

    private int nextChar() throws IOException
    {
      curChar = _input.read();

      // Only '\n' advances lineNb, and '\r' is neither counted nor stored, so CRLF and LF files
      // report the same line numbers.
      if (curChar == '\n')
      {
        lineNb++;
        colNb = 0;
      }
      else if (curChar != '\r')
      {
        if (colNb == 0)
          _curLine.setLength(0);
        _curLine.append((char) curChar);
        colNb++;
      }

      return curChar;
    }

    private boolean readChar(char c, String skipBefore) throws IOException
    {
      if (skipBefore != null)
        skipChars(skipBefore);
      if (curChar != c)
        return false;
      nextChar();
      return true;
    }

    private void skipChars(String charSet) throws IOException
    {
      while (curChar >= 0 && charSet.indexOf((char) curChar) >= 0)
        nextChar();
    }

    private String readUntil(String stopChars) throws IOException
    {
      _buffer.setLength(0);

      while (curChar >= 0 && stopChars.indexOf((char) curChar) < 0)
      {
        _buffer.append((char) curChar);
        nextChar();
      }

      // An empty token returns null rather than "".
      return _buffer.length() == 0 ? null : _buffer.toString();
    }

    private String readString() throws IOException
    {
      if (!readChar('\"', BLANK_CHARSET))
        throw new IOException("Line " + lineNb + " Col " + colNb + ": " + "String must be enclosed by double-quotes");

      _buffer.setLength(0);
      while (curChar != '\"')
      {
        if (curChar == -1)
          throw new IOException("Line " + lineNb + " Col " + colNb + ": " + "Unterminated string");
        int c = curChar;
        // The backslash is consumed, then the following char is looked up in ENCODER_TAB.
        if (curChar == SPECIAL_CHAR) // Whitespace characters must be escaped (e.g., \n for new line)
        {
          nextChar();
          c = (char) curChar;
          for (int i = 0; i < ENCODER_TAB.length; i++)
            if (curChar == ENCODER_TAB[i][1])
            {
              c = ENCODER_TAB[i][0];
              break;
            }
        }
        _buffer.append((char) c);
        nextChar();
      }
      nextChar(); // Consume the last double quote
      return _buffer.toString();
    }
  };

  // Private fields

  private static String _path = null;

  private String _prefix;

  private static final Map<String, CATNlsProperties> _catalogs = new HashMap<String, CATNlsProperties>();

  private static final CATNlsProperties EMPTY_PPTY = new CATNlsProperties();

  private static final String _rootPrefix = "resources" + File.separator + "msgcatalog" + File.separator; // The English catalogs

  public MessageCatalog(Locale locale)
  {
    Locale2NLS nls = getLocale2NLS(locale);

    _prefix = _rootPrefix;
    if (!nls.folder.isEmpty()) // The folder for the current language, to search for the NLS resources
      _prefix += nls.folder + File.separator;

    synchronized (MessageCatalog.class)
    {
      // If the variable is unset, _path stays null and the next constructor reads it again.
      if (_path == null) // Take into account CATInstallPath envar for the very first time
      {
        _path = System.getenv("CATInstallPath");
      }
    }
  }

  /*
   * 
   * Tries to retrieve the catalog from the NLS folder, the fallback is made on the English folder
   * 
   */
  public final String get(String catalog, String key)
  {
    String retval = null;
    Properties pptys = getCatalog(catalog, false);
    // The English retry uses a catalog whose prefix equals _rootPrefix, so the fallback stops
    // after one level.
    if (pptys != null && ((retval = pptys.getProperty(key)) == null) && (!_prefix.equals(_rootPrefix)))
      retval = (new MessageCatalog(Locale.ENGLISH)).get(catalog, key);
    return retval == null ? "!" + key + "!" : retval;
  }

  private final CATNlsProperties loadCatalog(File ppty)
  {
    CATNlsProperties newpptys = null;

    if (ppty != null)
    {
      newpptys = new CATNlsProperties();

      try
      {
        FileInputStream fis = new FileInputStream(ppty);
        try
        {
          // Every file is decoded with the English entry's charset, whatever the catalog's
          // language, unless the file carries the UTF-8 marker.
          newpptys.load(fis, getLocale2NLS(Locale.ENGLISH).charset);
        }
        finally
        {
          fis.close();
        }
      }
      catch (IOException e)
      {
        // Keys parsed before the error stay in newpptys, which is still returned and cached.
        System.out.println("Error while loading catalog [" + ppty.getPath() + "]:");
      }
    }
    return newpptys;
  }

  private final CATNlsProperties getCatalog(String catalog, boolean useEnOnly)
  {
    CATNlsProperties pptys = null;

    // The lock is reentrant, so the nested English getCatalog call from the same thread does not
    // block.
    synchronized (_catalogs)
    {
      // The cache key joins prefix, catalog and _path, for example
      // "resources/msgcatalog/French/Msgs@null" when no install path was found.
      if ((pptys = _catalogs.get(_prefix + catalog + "@" + _path)) != null)
        return pptys;

      CATNlsProperties rpptys = loadCatalog(searchFile(_rootPrefix, catalog, ".CATRsc"));
      pptys = loadCatalog(searchFile(_prefix, catalog, ".CATNls"));

      if (pptys != null)
      {
        // Use the English catalog to fill in the missing keys, the fallback is only applied once
        if (useEnOnly && (!_prefix.equals(_rootPrefix)))
        {
          CATNlsProperties enPptys = (new MessageCatalog(Locale.ENGLISH)).getCatalog(catalog, true);
          for (Object key : enPptys.keySet())
            if (pptys.get(key) == null)
              pptys.put(key, enPptys.get(key));
        }

        // Entries from the root .CATRsc file overwrite those of the same key from the language
        // file.
        if (rpptys != null) // Merge with the catalog from the resources folder
          for (Object key : rpptys.keySet())
            pptys.put(key, rpptys.get(key));

        _catalogs.put(_prefix + catalog + "@" + _path, pptys);
        return pptys;
      }

      // With no language file, a catalog that has a .CATRsc file gets a fresh instance to fill,
      // while a catalog with no files at all gets the shared EMPTY_PPTY.
      pptys = (rpptys != null) ? new CATNlsProperties() : EMPTY_PPTY;
      if (useEnOnly && (!_prefix.equals(_rootPrefix)))
        pptys = (new MessageCatalog(Locale.ENGLISH)).getCatalog(catalog, true);
      if (rpptys != null) // Merge with the catalog from the resources folder
        for (Object key : rpptys.keySet())
          pptys.put(key, rpptys.get(key));
      _catalogs.put(_prefix + catalog + "@" + _path, pptys);
      return pptys;
    }
  }

  private final static File searchFile(String prefix, String name, String ext)
  {
    File file = null;

    // A null _path yields no tokens and so no file; the directories are tried in order and the
    // first readable match is used.
    StringTokenizer tok = new StringTokenizer(_path == null ? "" : _path, File.pathSeparator);
    while (tok.hasMoreTokens()) // Works properly even if _path is empty
    {
      String str = tok.nextToken();

      File trial = new File(str, prefix + name + ext);
      if (trial.exists() && trial.canRead())
      {
        file = trial;
        break;
      }
    }

    return file;
  }
}
