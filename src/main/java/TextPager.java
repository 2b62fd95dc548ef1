/*
 * Reads one tagged section of a UTF-16LE text resource, splits it into lines and pages that fit a
 * pixel width and height for a given Font, and draws one page at a time with MIDP Graphics. load
 * fills text and then calls layout, which records each line's start and end offsets and the first
 * line of each page. drawPage reads only those arrays, so load must run before any drawPage call.
 * A backslash followed by one of breakChars forces a new line or a new page inside the text. reset
 * drops the text and page table, so pages can't be drawn until the next load.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

    /**
     * Raw section characters with the backslash markers still in them; the line end offsets keep
     * the markers off screen.
     */
    private char[] text;
    private int length;
    private int pageCount;
    private int lineCount;
    /**
     * Total pixel height of all lines plus 10, used by the scrolling mode to decide when to start
     * over.
     */
    private int contentHeight;
    /**
     * Page width in pixels, used to centre lines in modes 3 and 4.
     */
    private int width;
    /**
     * Page height in pixels; in the scrolling mode it is also the clip height and the distance the
     * text starts below the top.
     */
    private int viewHeight;
    /**
     * Offset of each line's first character, indexed by line number minus 1.
     */
    private int[] lineStarts;
    /**
     * Exclusive end offset of each line, so a line's length is its end minus its start.
     */
    private int[] lineEnds;
    /**
     * One-based number of the first line on each page, indexed by page number minus 1.
     */
    private int[] pageStarts;
    /**
     * One-based page numbers on which a new paragraph begins: the first page and each page opened
     * by the paragraph marker.
     */
    private int[] paragraphStarts;
    /**
     * Vertical distance between lines: font height plus 3 pixels.
     */
    private int lineHeight;
    /**
     * Drawing style for drawPage: 3 centres each line, 4 scrolls all lines upward, and any other
     * value draws them left-aligned.
     */
    private int layoutMode;
    /**
     * Pixels scrolled so far in mode 4; a value below zero makes the next draw restart the scroll.
     */
    private int scrollPosition;
    /**
     * 0 breaks lines at any character; any other value, including the 1 set by the constructor,
     * breaks at spaces.
     */
    private int wrapMode;

    /**
     * After a backslash, the first letter ends the line and the second also ends the page and
     * starts a paragraph.
     */
    private static final char[] breakChars = {'n', 'p'};

    /**
     * Closing-tag names that load compares against, chosen by its section argument; each row's
     * length is the exact length a tag must have to match.
     */
    private static char[][] tagNames = {
        {'H', '1'},
        {'H', '2'},
        {'H', '3'},
        {'A'},
        {'S'},
        {'G'},
        {'d'},
        {'G'},
        {'C'}
    };

    public TextPager( int fontHeight, int fontSize ) {
        // With a 12-pixel font, lines are drawn 15 pixels apart.
        this.lineHeight = fontHeight + 3;
        this.wrapMode = 1;
    }

    public final void reset() {
        this.length = 0;
        this.text = null;
        this.lineStarts = null;
        this.pageStarts = null;
        // A negative scroll position makes the next mode 4 draw start again from the bottom of the
        // view.
        this.scrollPosition = -1;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    /**
     * pageNum counts from 1. Lines are drawn top-down from y = 5 at lineHeight spacing with anchor
     * 20 (TOP | LEFT), so each y is the top of its text.
     */
    public final void drawPage( Graphics g, int pageNum, int x, int y ) {
        int lineY = 5;
        int startLine = 0;
        int endLine = 0;
        int lineIdx = 0;
        int lineLength = 0;
        char[] chars = this.text;
        startLine = this.pageStarts[pageNum - 1];
        endLine = pageNum < this.pageCount ? this.pageStarts[pageNum] - 1 : this.lineCount;
        Font font = g.getFont();
        switch( this.layoutMode ) {
            case 3:
                while( true ) {
                    // Line numbers are one-based, so the arrays are read at one less.
                    lineIdx = this.lineStarts[startLine - 1];
                    lineLength = this.lineEnds[startLine - 1] - lineIdx;
                    if( lineLength != 0 ) {
                        // Centred inside the 5-pixel margin: with width 160 and a 100-pixel line,
                        // x = 5 + 30 = 35.
                        g.drawChars(
                            chars,
                            lineIdx,
                            lineLength,
                            5 + ( width - font.charsWidth( chars, lineIdx, lineLength ) ) / 2,
                            lineY,
                            20
                        );
                    }
                    lineY += this.lineHeight;
                    // The comparison uses the value before incrementing, so endLine itself is
                    // drawn before the loop stops.
                    if( startLine++ >= endLine ) {
                        break;
                    }
                }
                return;
            case 4:
                // Scrolling credits: the whole text moves up one pixel per call
                startLine = this.pageStarts[0];
                endLine = this.lineCount;
                // Text starts just below the bottom of the view and moves up as scrollPosition
                // grows.
                lineY = 5 + this.viewHeight;
                // Once the text has moved up by its full height plus the view height, every line
                // is above the view and the scroll restarts at lineHeight; with 20 lines of 15
                // pixels and viewHeight 200, that happens after 510 pixels.
                if( this.scrollPosition >= 0 && this.scrollPosition <= this.contentHeight + this.viewHeight ) {
                    this.scrollPosition += 1;
                } else {
                    this.scrollPosition = this.lineHeight;
                }
                lineY -= this.scrollPosition;
                // The clip and the band test below together draw only lines that overlap the view,
                // cutting those partly above or below it.
                g.setClip( 5, 5, width, this.viewHeight );
                do {
                    lineIdx = this.lineStarts[startLine - 1];
                    lineLength = this.lineEnds[startLine - 1] - lineIdx;
                    if( lineLength != 0 && lineY > 5 - this.lineHeight && lineY < 5 + this.viewHeight ) {
                        g.drawChars(
                            chars,
                            lineIdx,
                            lineLength,
                            5 + ( width - font.charsWidth( chars, lineIdx, lineLength ) ) / 2,
                            lineY,
                            20
                        );
                    }
                    lineY += this.lineHeight;
                    if( startLine++ >= endLine ) return;
                } while( true );
            default:
                // Left-aligned lines at x = 5, the same margin the centred modes use.
                do {
                    lineIdx = this.lineStarts[startLine - 1];
                    lineLength = this.lineEnds[startLine - 1] - lineIdx;
                    if( lineLength != 0 ) {
                        g.drawChars( chars, lineIdx, lineLength, 5, lineY, 20 );
                    }
                    lineY += this.lineHeight;
                    if( startLine++ >= endLine ) return;
                } while( true );
        }
    }

    /**
     * Builds the line and page tables from text with the given font and remembers width, height
     * and mode for drawPage. The working arrays hold at most 100 lines and 30 pages, and longer
     * text makes the writes past them throw ArrayIndexOutOfBoundsException. At the end the results
     * are copied into arrays of exact length.
     */
    private void layout( Font font, int paraMode, int pageWidth, int pageHeight ) {
        if( this.text == null ) {
            throw new NullPointerException();
        } else {
            this.width = pageWidth;
            this.viewHeight = pageHeight;
            char[] chars = this.text;
            this.layoutMode = paraMode;
            int[] tmpLineStarts = new int[100];
            int[] tmpLineEnds = new int[100];
            int[] tmpPageStarts = new int[30];
            int[] tmpParaStarts = new int[100];
            int lineCount = 0;
            int pageCount = 0;
            int charIdx = 0;
            int paraCount = 0;
            int accLineWidth = 0;
            // accHeight starts at pageHeight so the first line opens page 1.
            int accHeight = pageHeight;
            int len = this.length;
            boolean breakRead = false;
            // Makes page 1 the first paragraph start.
            int newParagraph = 1;
            if( this.wrapMode == 0 ) {
                // Break lines at any character once the width is filled
                while( charIdx < len ) {
                    tmpLineStarts[lineCount++] = charIdx;
                    // After each line, accHeight holds the height the page would have with one
                    // more line, so a new page starts only when the next line would not fit. With
                    // pageHeight 100 and lineHeight 15, six lines take 87 pixels and the seventh
                    // starts page 2.
                    if( accHeight >= pageHeight ) {
                        // lineCount has already been incremented, so the stored value is the
                        // one-based number of this line.
                        tmpPageStarts[pageCount++] = lineCount;
                        accHeight = this.lineHeight - 3;
                        if( newParagraph != 0 ) {
                            tmpParaStarts[paraCount++] = pageCount;
                            newParagraph = 0;
                        }
                    }
                    // charWidth holds the width of the characters taken plus the next one, so the
                    // line stops before the character that would reach pageWidth. With 6-pixel
                    // characters and pageWidth 40, a line takes six characters (36 pixels). The
                    // index clamp keeps the look-ahead inside the array after the last character.
                    for(
                            int charWidth = font.charWidth( chars[charIdx] );
                            charWidth < pageWidth && charIdx < len;
                            charWidth += font.charWidth( chars[charIdx < len ? charIdx : len - 1] )
                    ) {
                        if( chars[charIdx++] == '\\' ) {
                            char next = chars[charIdx];
                            // Both the backslash and the letter are consumed; the line end set
                            // below falls two back, on the backslash, so neither is drawn.
                            if( next == breakChars[0] ) {
                                charIdx++;
                                breakRead = true;
                                break;
                            }
                            if( next == breakChars[1] ) {
                                charIdx++;
                                breakRead = true;
                                // Forcing accHeight to pageHeight makes the next line open a new
                                // page, and newParagraph records that page in the paragraph list.
                                accHeight = pageHeight;
                                newParagraph = 1;
                                break;
                            }
                        }
                    }
                    tmpLineEnds[lineCount - 1] = breakRead ? charIdx - 2 : charIdx;
                    breakRead = false;
                    accHeight += this.lineHeight;
                }
            } else {
                // Break lines at word boundaries
                int lineIdx = 0;
                int lineEnd = 0;
                int lineWidth = 0;
                while (charIdx < len) {
                    // The first line starts at 0; each later line starts where the previous one
                    // left lineIdx: after a space, after a break marker or at a word moved down.
                    tmpLineStarts[lineCount++] = lineIdx;
                    if (accHeight >= pageHeight) {
                        tmpPageStarts[pageCount++] = lineCount;
                        accHeight = lineHeight - 3;
                        if (newParagraph != 0) {
                            tmpParaStarts[paraCount++] = pageCount;
                            newParagraph = 0;
                        }
                    }

                    while (charIdx < len) {
                        char ch = chars[charIdx++];
                        if (ch == '\\') {
                            char next = chars[charIdx];
                            // A word before a break that overflows goes to the next line, as at a
                            // space, and the break is read again there.
                            if ((next == breakChars[0] || next == breakChars[1]) && lineIdx < charIdx - 1
                                    && accLineWidth + lineWidth > pageWidth) {
                                accLineWidth = lineWidth;
                                lineWidth = 0;
                                charIdx--;
                                break;
                            }
                            if (next == breakChars[0]) {
                                charIdx++;
                                breakRead = true;
                                lineIdx = charIdx;
                                lineEnd = charIdx - 2;
                                // The next line starts with only its first character counted,
                                // since measuring one character ahead skips that one.
                                accLineWidth = 0;
                                lineWidth = font.charWidth(chars[charIdx < len ? charIdx : len - 1]);
                                break;
                            }

                            if (next == breakChars[1]) {
                                charIdx++;
                                accHeight = pageHeight;
                                breakRead = true;
                                newParagraph = 1;
                                lineIdx = charIdx;
                                lineEnd = charIdx - 2;
                                accLineWidth = 0;
                                lineWidth = font.charWidth(chars[charIdx < len ? charIdx : len - 1]);
                                break;
                            }
                        } else if (ch == ' ' || charIdx >= len) {
                            // When the word does not fit, the line ends at the last accepted
                            // space, and stepping back one character lets the ending character be
                            // read again on the next line. That line starts with this word and
                            // carries its width. With pageWidth 100, 80 pixels placed and a
                            // 30-pixel word, the word moves down and the new line begins at 30.
                            if (accLineWidth + lineWidth > pageWidth) {
                                accLineWidth = lineWidth;
                                lineWidth = 0;
                                charIdx--;
                                break;
                            }
                            // The word fits; the next line would start after the space, and
                            // setting lineEnd on the space leaves the space off this line.
                            accLineWidth += lineWidth;
                            lineWidth = 0;
                            lineIdx = charIdx;
                            lineEnd = charIdx - 1;
                        }
                        lineWidth += font.charWidth(chars[charIdx < len ? charIdx : len - 1]);
                    }
                    // Text that runs out without a pending break keeps everything up to the end on
                    // the last line.
                    if (charIdx >= len && !breakRead) {
                        lineEnd = len;
                    }
                    breakRead = false;
                    tmpLineEnds[lineCount - 1] = lineEnd;
                    accHeight += this.lineHeight;
                }
            }
            this.lineStarts = new int[lineCount];
            System.arraycopy( tmpLineStarts, 0, this.lineStarts, 0, lineCount );
            this.lineEnds = new int[lineCount];
            System.arraycopy( tmpLineEnds, 0, this.lineEnds, 0, lineCount );
            this.pageStarts = new int[pageCount];
            System.arraycopy( tmpPageStarts, 0, this.pageStarts, 0, pageCount );
            this.paragraphStarts = new int[paraCount];
            System.arraycopy( tmpParaStarts, 0, this.paragraphStarts, 0, paraCount );
            this.lineCount = lineCount;
            this.pageCount = pageCount;
            // The extra 10 pixels cover the top and bottom margins; 20 lines at 15 pixels give
            // 310.
            this.contentHeight = lineCount * this.lineHeight + 10;
        }
    }

    /**
     * Reads a UTF-16LE resource and keeps the text between the first and second closing tag that
     * match the chosen tag name, then lays it out in paragraph mode. section selects the
     * tag. A missing resource or a read failure surfaces as IllegalArgumentException.
     */
    public final void load( String path, int section, Font font, int direction, int pageWidth, int pageHeight ) {
        try {
            DataInputStream in = new DataInputStream(
                "a".getClass().getResourceAsStream( path )
            );
            System.out.println( "" + tagNames[section][0] );
            int tagLength = tagNames[section].length;
            char[] ref = null;
            if( section == 1000 ) {
                String wantedTag = null;
                int baseLength = tagLength;
                ref = new char[tagLength += wantedTag.length()];
                System.arraycopy(tagNames[section], 0, ref, 0, baseLength);
                char[] extra = wantedTag.toCharArray();
                System.arraycopy(extra, 0, ref, baseLength, extra.length);
            } else {
                // Copy of the chosen tag name, the only one compared below.
                ref = new char[tagLength];
                System.arraycopy(tagNames[section], 0, ref, 0, tagLength);
            }

            // Holds one closing tag's name plus its '>', so names longer than nine characters
            // don't fit.
            char[] tagBuffer = new char[10];
            // The kept text holds at most 2048 characters.
            char[] text = new char[2048];
            int tagLen = 0;
            int textLen = 0;
            boolean collecting = false;
            boolean done = false;
            boolean inBody = false;

            // Skip the byte order mark
            readChar(in);

            while (true) {
                char ch;
                try {
                    // Carriage returns and line feeds are dropped, so line breaks inside the
                    // section come only from backslash markers.
                    if ((ch = readChar(in)) != '\n' && ch != '\r') {
                        if (ch != '<') {
                            if (collecting) {
                                inBody = true;
                            }
                        } else if ((ch = readChar(in)) == '/') {
                            do {
                                tagBuffer[tagLen++] = readChar(in);
                            } while (tagBuffer[tagLen - 1] != '>');

                            --tagLen;
                            // A tag matches only with the same length and the same characters; the
                            // first match starts collecting and the second marks the end.
                            if (tagLen == tagLength) {
                                for (int cnt = 0; cnt < tagLen; ++cnt) {
                                    if (tagBuffer[cnt] != ref[cnt]) {
                                        tagLen = 0;
                                        break;
                                    }
                                }

                                if (tagLen != 0) {
                                    if (collecting) {
                                        done = true;
                                    } else {
                                        collecting = true;
                                    }
                                }
                            }
                            tagLen = 0;
                        }

                        // Storing starts with the first character after the opening match that is
                        // not '<', and it stops as soon as the second match is seen.
                        if (collecting && inBody) {
                            if (done) {
                                break;
                            }
                            text[textLen++] = ch;
                        }
                    }
                } catch (EOFException e) {
                    break;
                }
            }

            in.close();
            // Copying into an array of exact length lets the 2048-character buffer be collected.
            this.text = null;
            this.length = textLen;
            this.text = new char[this.length];
            System.arraycopy(text, 0, this.text, 0, this.length);
            System.gc();
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
        // Layout always uses mode 1, so drawPage draws these pages left-aligned.
        layout( font, 1, pageWidth, pageHeight );
    }

    // Reads one little-endian UTF-16 character
    private static char readChar(DataInputStream in) throws IOException {
        int low = in.read();
        int high = in.read();
        // read returns -1 at the end of the stream, so a missing byte, including a lone last byte,
        // counts as the end.
        if ((low | high) < 0) {
            throw new EOFException();
        }
        // Low byte first: the bytes 0x41, 0x00 give 'A'.
        return (char) ((high << 8) + low);
    }
}
