/*
 * Runs an interactive line-editing shell over an SSH session channel: processStdinData turns each
 * chunk of keystrokes into edits of lineBuffer and cursor, and each edit is echoed by redrawing
 * the prompt and line through renderLineWithCursor. Enter hands the line to executeLine, which
 * submits it to the CommandLineHandler, stores the returned CommandParseResult and prints its
 * output and next prompt. That stored result then supplies the prompt, hidden-input flag,
 * completion parameters and continuous flag for later keystrokes. A kill ring, command history and
 * tab completion share the same buffer, and a background thread re-runs "continue" once a second
 * for continuous commands, locking on the channel as processStdinData does.
 */
package com.ralreza.server.ssh;

import com.ralreza.server.XmlServer;
import com.ralreza.server.cli.BootMsgVector;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandParameters;
import com.ralreza.server.cli.CommandParseResult;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.maverick.sshd.SessionChannel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * CLI shell "session" channel.
 *
 * <p><strong>Command History</strong></p>
 *
 * <p>The shell has built in history navigation through the up and down arrow keys and their control and escape key bindings.</p>
 *
 * <p><strong>Tab Completion</strong></p>
 *
 * <p>Tab completion is available and can be invoked by pressing the <tt>[Tab]</tt> key.
 * The <tt>[Tab]</tt> key will attempt to auto complete the last word of the current line.
 * It will also provide valid options if there are multiple possible options at the current position.
 *
 * If there are multiple possible options the console will display all of the possible values.
 * If there is only one possibility the console will complete the command for you.</p>
 *
 * <p>Additional completion options are available based on the parameters available from within each command menu.</p>
 *
 *
 * <p><strong>Signals</strong></p>
 *
 * The [Ctrl + c] keystroke is supported. It disconnects the session immediately.
 *
 */
public class CliSessionChannel extends SessionChannel
{
    /**
     * Set as the AccessManager's current session while each line executes.
     */
    private final String sessionId;

    /**
     * Text of the line being edited, without the prompt; replaced wholesale by history, completion
     * and executeLine's prefill.
     */
    private StringBuilder lineBuffer;

    private CommandLineHandler shell;

    /**
     * Result of the last executed line; renderLineWithCursor dereferences it, so nothing may draw
     * before executeLine has run once, which onSessionOpen does. It also decides whether typed
     * text is echoed and stored in history.
     */
    private CommandParseResult parseResult;

    private final CommandHistory history;

    /**
     * Set from the pty request and on resize; drives row clearing, long-line trimming and
     * completion column layout.
     */
    private int columns; //number of characters per line

    /**
     * Used by redrawLine to size its line feeds and cursor-up moves.
     */
    private int rows; //height of the shell

    /**
     * Index into lineBuffer where inserts happen, kept between 0 and lineBuffer.length();
     * renderLineWithCursor writes the new value whenever it redraws.
     */
    private int cursor;

    /**
     * While set, the whole next chunk of input goes to handleEscapedInput instead of the normal
     * key switch.
     */
    private boolean escapePending; //set after the ctrl-x prefix key was typed.

    /**
     * Killed text, newest on top; consecutive kills merge into the top entry and yank-pop rotates
     * it to the bottom.
     */
    private final Stack<String> killRing;

    /**
     * Prevents a second polling thread; cleared once a non-continuous result arrives.
     */
    private boolean pollingStarted;

    /**
     * Volatile because the polling thread reads it without holding the channel's lock.
     */
    private volatile boolean channelClosed;

    /**
     * True only for the chunk right after a yank, so alt-y yank-pop is honoured only directly
     * after a yank or another yank-pop.
     */
    private boolean yankPending;

    /**
     * While set, the next kill merges into the top kill-ring entry instead of pushing a new one;
     * Enter and yank clear it.
     */
    private boolean lastWasKill;

    private String lastInput;

    protected static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Final byte of the three-byte ESC [ x arrow sequences matched by isArrowSequence.
     */
    public static final byte ARROW_UP_CODE = 'A';
    public static final byte ARROW_DOWN_CODE = 'B';
    public static final byte ARROW_RIGHT_CODE = 'C';
    public static final byte ARROW_LEFT_CODE = 'D';

    private static final byte KEY_HOME = 0x01; // ctrl-a
    private static final byte KEY_LEFT = 0x02; // ctrl-b
    private static final byte KEY_INTERRUPT = 0x03; // ctrl-c
    private static final byte KEY_EOF = 0x04; // ctrl-d
    private static final byte KEY_END = 0x05; //ctrl-e
    private static final byte KEY_RIGHT = 0x06; //ctrl-f
    private static final byte KEY_KILL_TO_END = 0x0b; // ctrl-k
    private static final byte KEY_REDRAW = 0x0c; // ctrl-l
    static final byte KEY_ENTER = 0x0d; // ctrl-m
    private static final byte KEY_HISTORY_NEXT = 0x0e; //ctrl-n
    private static final byte KEY_HISTORY_PREV = 0x10; // ctrl-p
    private static final byte KEY_TRANSPOSE = 0x14; //ctrl-t
    private static final byte KEY_KILL_TO_START = 0x15; // ctrl-u
    private static final byte KEY_KILL_WORD = 0x17; // ctrl-w
    private static final byte KEY_ESCAPE_PREFIX = 0x18; // ctrl-x as a command prefix
    private static final byte KEY_YANK = (byte) 0x19; // ctrl-y
    /**
     * Keys from here to KEY_YANK_POP, plus KEY_DELETE_ALT, are read by handleAltKey as the second
     * byte of a two-byte escape (alt) sequence.
     */
    private static final byte KEY_HISTORY_FIRST = '<';
    private static final byte KEY_HISTORY_LAST = '>';
    private static final byte KEY_DELETE_SPACE = 92;
    private static final byte KEY_WORD_BACKWARD = 'b';
    private static final byte KEY_KILL_WORD_FORWARD = 'd';
    private static final byte KEY_WORD_FORWARD = 'f';
    private static final byte KEY_LOWERCASE_WORD = 'l';
    private static final byte KEY_TRANSPOSE_WORDS = 't';
    private static final byte KEY_UPPERCASE_WORD = 'u';
    private static final byte KEY_YANK_POP = 'y';
    private static final byte KEY_DELETE_ALT = 0x7f;
    private static final byte KEY_TRANSPOSE_ALT = 20;
    private static final byte KEY_TILDE = 126;
    /**
     * Same value as KEY_DELETE_ALT; as a plain key it acts as backspace, and after the ctrl-x
     * prefix it kills the text before the cursor.
     */
    public static final byte KEY_DELETE = 0x7f;
    public static final byte KEY_BACKSPACE = 0x08;

    private static final byte ESCAPE_KEY  = 0x1b;
    /**
     * Same shape as the up-arrow sequence a client sends; redrawLine writes it to move the
     * terminal cursor up one row.
     */
    private static final byte[] CURSOR_UP_SEQUENCE = new byte[]{ESCAPE_KEY, '[', ARROW_UP_CODE};


    /**
     * History and kill ring live as long as this channel; sessionId comes from the connection via
     * CliSshServer.
     */
    public CliSessionChannel(String sessionId)
    {
        this.sessionId = sessionId;
        this.lineBuffer = new StringBuilder();
        this.cursor = 0;
        this.history = new CommandHistory();
        this.killRing = new Stack<>();
        this.lastWasKill = false;
    }

    @Override
    protected boolean allocatePseudoTerminal(String term, int columns, int rows, int width, int height, byte[] modes)
    {
        this.columns = columns;
        this.rows = rows;
        return true;
    }

    @Override
    protected void changeWindowDimensions(int width, int height, int widthpx, int heightpx)
    {
        this.columns = width;
        this.rows = height;
    }

    @Override
    protected void processSignal(String signal)
    {
        System.out.println("Signal: " + signal);
    }

    @Override
    protected boolean setEnvironmentVariable(String name, String value)
    {
        return true;
    }

    @Override
    protected boolean startShell()
    {
        // shell is used by onSessionOpen, executeLine, completion and onChannelClosed, none of
        // which check it for null.
        shell = new CommandLineHandler();
        lineBuffer = new StringBuilder();
        return true;
    }

    /**
     * Returning false rejects one-shot exec requests, so only the interactive shell is offered.
     */
    @Override
    protected boolean executeCommand(String command) {
        //TODO: support executing single commands from command line instead of having to start a shell
        return false;
    }

    /**
     * Handles each byte of a chunk in turn, except that an escape byte makes the whole chunk one
     * key sequence and ends processing. Synchronized so keystrokes never interleave with the
     * polling thread's executeLine calls.
     */
    @Override
    protected synchronized void processStdinData(byte[] buf) {

        // Allows at most one line execution per chunk, so a CR LF pair, or a ctrl-d exit followed
        // by more bytes, does not submit twice.
        boolean overrEM = false;
        // The local copy remembers whether the previous chunk was a yank; the field is cleared at
        // once and set again only by a yank in this chunk or a yank-pop.
        boolean yankPending = this.yankPending;
        this.yankPending = false;

        // After ctrl-x the entire next chunk is consumed by handleEscapedInput.
        if(this.escapePending)
        {
            handleEscapedInput(buf);
            return;
        }

        for(byte b : buf)
        {
            switch(b)
            {
                case KEY_HOME:
                    moveHome();
                    break;
                case KEY_LEFT:
                    moveLeft();
                    break;
                case KEY_INTERRUPT:
                    //todo support interrupting currently running commands instead of disconnecting.
                    disconnectSession();
                    break;
                case KEY_EOF:
                {
                    // On an empty line ctrl-d submits exit; otherwise it deletes the character
                    // under the cursor.
                    if(lineBuffer.length() == 0)
                    {
                        lineBuffer.setLength(0);
                        lineBuffer.append("exit");
                        executeLine(lineBuffer.toString());
                        overrEM = true;
                    }
                    else
                    {
                        deleteForward();
                    }
                    break;
                }
                case KEY_END:
                    moveEnd();
                    break;
                case KEY_RIGHT:
                    moveRight();
                    break;
                case KEY_BACKSPACE:
                case KEY_DELETE:
                    backspace();
                    break;
                case '\t':
                    complete();
                    break;
                case '\r':
                case '\n':
                {
                    lastWasKill = false;
                    if(!overrEM)
                    {
                        // Lines typed while input is hidden are not added to history.
                        if(parseResult != null && !parseResult.isHidden())
                        {
                            history.addEntry(lineBuffer.toString());
                        }
                        //Only execute lines from clients if the console has finished booting up.
                        if(XmlServer.isBootupCompleted()) {
                            executeLine(lineBuffer.toString());
                        }
                        // Set even when boot is incomplete, so the rest of the chunk cannot submit
                        // the line; the buffer is cleared only inside executeLine, so skipped text
                        // stays in place.
                        overrEM = true;
                    }
                    break;
                }
                case KEY_KILL_TO_END:
                    killToLineEnd();
                    break;
                case KEY_REDRAW:
                    redrawLine();
                    break;
                case KEY_HISTORY_NEXT:
                    historyNext();
                    break;
                case KEY_HISTORY_PREV:
                    historyPrev();
                    break;
                case KEY_TRANSPOSE:
                    transposeChars();
                    break;
                case KEY_KILL_TO_START:
                    killLineStart();
                    break;
                case KEY_KILL_WORD:
                    killWordBackward();
                    break;
                case KEY_ESCAPE_PREFIX:
                    escapePending = true;
                    break;
                case KEY_YANK:
                    yank();
                    // Set after yank() so the next chunk may yank-pop.
                    this.yankPending = true;
                    break;
                case ESCAPE_KEY:
                {
                    // Arrow and two-byte alt sequences are decoded from the whole buffer, not from
                    // b; any other escape chunk is printed to standard output and dropped.
                    if(isArrowSequence(buf))
                    {
                        handleArrowKey(buf);
                    }
                    else if(isAltKeySequence(buf))
                    {
                        handleAltKey(yankPending, buf[1]);
                    }
                    else
                    {
                        for(byte b2 : buf)
                        {
                            System.out.println(b2);
                        }
                    }
                    return;
                }
                default:
                    // Bytes at or above 0x14 not matched above are inserted at the cursor; bytes
                    // of 0x80 and up are negative as Java bytes and fall to the else branch.
                    if(b >= 0x14)
                    {
                        lineBuffer.insert(cursor, (char) b);
                        cursor++;
                        // Hidden input is still collected in lineBuffer but not echoed.
                        if(parseResult != null && !parseResult.isHidden())
                        {
                            renderLineWithCursor(lineBuffer.toString(), cursor);
                        }

                    }
                    else
                    {
                        System.out.println(b);
                    }
            }
        }
    }



    /**
     * Ctrl-w shares deleteWordBackward with alt-DEL, so both are backward kills.
     */
    private void killWordBackward()
    {
        deleteWordBackward();
    }

    /**
     * Inserts the top kill-ring entry at the cursor without removing it, so repeated yanks insert
     * the same text. Example: line "ab" with cursor 1 and top "XY" gives "aXYb" with cursor 3.
     */
    private void yank()
    {
        if(!killRing.isEmpty())
        {
            String killed = killRing.peek();
            lineBuffer.insert(cursor, killed);
            setLineAndCursor(lineBuffer.toString(), cursor + killed.length());
            lastWasKill = false;
        }
    }

    private void killLineStart()
    {
        if(cursor > 0)
        {
            killTextBeforeCursor();
        }
    }

    /**
     * Consecutive kills build one entry: forward kills (next true) append to it and backward kills
     * prepend, so the entry reads in line order. Example: in "ab cd" with cursor 3, ctrl-k pushes
     * "cd" and leaves "ab "; a following ctrl-u prepends "ab ", so the top becomes "ab cd".
     */
    private void addToKillRing(String text, boolean next)
    {
        if(lastWasKill && !killRing.isEmpty())
        {
            if(next)
            {
                String top = killRing.pop();
                killRing.push(top + text);
            }
            else
            {
                String top = killRing.pop();
                killRing.push(text + top);
            }
        }
        else
        {
            lastWasKill = true;
            killRing.push(text);
        }
    }

    /**
     * Only the first byte after the ctrl-x prefix is examined; anything else is printed and
     * ignored, and the prefix is cleared either way.
     */
    private void handleEscapedInput(byte[] buf)
    {
        escapePending = false;
        if(buf[0] == KEY_DELETE)
        {
            //kill all text before the cursor.
            killTextBeforeCursor();
        }
        else
        {
            System.out.println(Arrays.toString(buf));
        }

    }



    /**
     * Forward kill from the cursor to the end; setLineText puts the cursor at the new line end,
     * which is its old position.
     */
    private void killToLineEnd()
    {
        if(cursor < lineBuffer.length())
        {
            String killed = lineBuffer.substring(cursor, lineBuffer.length());
            addToKillRing(killed, true);
            lineBuffer.delete(cursor, lineBuffer.length());
            setLineText(lineBuffer.toString());
        }
    }

    /**
     * Backward kill of everything before the cursor, leaving the cursor at column 0.
     */
    private void killTextBeforeCursor()
    {
        if(cursor > 0)
        {
            String killed = lineBuffer.substring(0, cursor);
            addToKillRing(killed, false);
            lineBuffer.delete(0, cursor);
            setLineAndCursor(lineBuffer.toString(), 0);
        }
    }

    /**
     * Swaps the characters on either side of the cursor and moves past them; needs a character on
     * each side. Example: "abc" with cursor 2 becomes "acb" with cursor 3.
     */
    private void transposeChars()
    {
        if(cursor > 0 && cursor < lineBuffer.length())
        {
            char prev = lineBuffer.charAt(cursor-1);
            lineBuffer.deleteCharAt(cursor-1);
            lineBuffer.insert(cursor, prev);
            renderLineWithCursor(lineBuffer.toString(), cursor+1);
        }
    }

    /**
     * Used by ctrl-d on a non-empty line; the cursor stays put.
     */
    private void deleteForward()
    {
        if(cursor >= 0 && cursor < lineBuffer.length())
        {
            lineBuffer.deleteCharAt(cursor);
            renderLineWithCursor(lineBuffer.toString(), cursor);
        }
    }

    /**
     * Alt-> loads history.getLast() when it is non-empty and then calls moveBackward on the
     * history, as historyNext does when it runs out of newer entries.
     */
    private void historyLast()
    {
        String last = history.getLast();
        if(!StringUtils.isEmpty(last))
        {
            setLineText(last);
            history.moveBackward();
        }
    }

    /**
     * Alt-< saves the in-progress line, if none is saved yet, before loading the first entry, so
     * historyNext can restore it later.
     */
    private void historyFirst() {
        if(StringUtils.isEmpty(history.getCurrentInput()))
        {
            history.setCurrentInput(lineBuffer.toString());
        }
        String first = history.getFirstEntry();
        if(!StringUtils.isEmpty(first))
        {
            setLineText(first);
        }
    }

    /**
     * Ctrl-l redraws the prompt and line, then writes rows-1 line feeds followed by rows cursor-up
     * sequences.
     */
    private void redrawLine()
    {
        //Redraw line and new prompt the current line
        renderLine(lineBuffer.toString());
        String newlines = StringUtils.rightPad("", '\n', rows - 1);
        sendChannelData(StringUtils.getUtf8Bytes(newlines));
        for(int i = 0; i < rows; i++)
        {
            sendChannelData(CURSOR_UP_SEQUENCE);
        }

    }

    /**
     * yankPending is the value captured at the start of processStdinData, that is, whether the
     * previous chunk was a yank.
     */
    private void handleAltKey(boolean yankPending, byte commandKey)
    {
        switch(commandKey)
        {
            case KEY_HISTORY_FIRST:
                historyFirst();
                break;
            case KEY_HISTORY_LAST:
                historyLast();
                break;
            case KEY_DELETE_SPACE:
                deleteSurroundingWhitespace();
                break;
            case KEY_WORD_BACKWARD:
                moveWordBackward();
                break;
            case KEY_KILL_WORD_FORWARD:
                killWordForward();
                break;
            case KEY_WORD_FORWARD:
                moveWordForward();
                break;
            case KEY_LOWERCASE_WORD:
                lowercaseWord();
                break;
            case KEY_TRANSPOSE_WORDS:
                transposeWords();
                break;
            case KEY_UPPERCASE_WORD:
                uppercaseWord();
                break;
            case KEY_DELETE_ALT:
                deleteWordBackward();
                break;
            case KEY_YANK_POP:
                if(yankPending)
                {
                    //only execute a yank-pop if the previous command was a yank command
                    this.yankPending = true;
                    yankPop();
                }
                break;
            default:
                System.out.println(commandKey);
        }
    }

    /**
     * Replaces the text just yanked with the next ring entry. Example: ring top "bb" over "a",
     * line "xbb" with cursor 3: "bb" moves to the bottom, positions 1 to 3 are deleted leaving "x"
     * with cursor 1, and yank inserts "a" giving "xa".
     */
    private void yankPop()
    {
        if(!killRing.isEmpty())
        {
            String top = killRing.pop();
            // Stack is a Vector, so add(0, ...) puts the just-yanked entry at the bottom and
            // exposes the next one.
            killRing.add(0, top);
            int len = top.length();
            int start = cursor;
            // Clamps the end of the text to remove to the line end.
            if(cursor >= lineBuffer.length())
            {
                start = lineBuffer.length();
            }
            lineBuffer.delete(start - len, start);
            cursor = cursor - len;
            yank();
        }
    }

    /**
     * Removes the whitespace after the word starting at or before the cursor and puts the cursor
     * at that word's end. Example: "ab   cd" with cursor 2 becomes "abcd" with cursor 2.
     */
    private void deleteSurroundingWhitespace()
    {
        int idxStart = findWordStart(lineBuffer, cursor);
        int idxEnd = findWordEnd(lineBuffer, idxStart);
        while(idxEnd < lineBuffer.length() && Character.isWhitespace(lineBuffer.charAt(idxEnd)))
        {
            lineBuffer.deleteCharAt(idxEnd);
        }
        setLineAndCursor(lineBuffer.toString(), idxEnd);
    }

    /**
     * Backward kill from the start of the word before the cursor up to the cursor. Example: "ab
     * cd" with cursor 5 kills "cd", leaving "ab " with cursor 3.
     */
    private void deleteWordBackward()
    {
        if(cursor > 0)
        {
            int idxStart = findWordStart(lineBuffer, cursor);
            String killed = lineBuffer.substring(idxStart, cursor);
            addToKillRing(killed, false);
            lineBuffer.delete(idxStart, cursor);
            setLineAndCursor(lineBuffer.toString(), idxStart);
        }
    }

    /**
     * delete forward from the cursor to the end of the current word.
     */
    private void killWordForward()
    {
        // Forward kill, so consecutive ones append; the cursor does not move. findWordEnd skips
        // leading blanks, so they are killed along with the word.
        int wordEnd = findWordEnd(lineBuffer, cursor);
        if(wordEnd != cursor)
        {
            String killed = lineBuffer.substring(cursor, wordEnd);
            addToKillRing(killed, true);
            lineBuffer.delete(cursor, wordEnd);
            setLineAndCursor(lineBuffer.toString(), cursor);
        }
    }


    /**
     * Lowercases from the cursor to the end of the next word and leaves the cursor there;
     * uppercaseWord works the same way for uppercase.
     */
    private void lowercaseWord()
    {
        int idxEnd = findWordEnd(lineBuffer, cursor);
        if(idxEnd != cursor)
        {
            for(int i = cursor; i < idxEnd; i++)
            {
                char c = lineBuffer.charAt(i);
                if(Character.isUpperCase(c))
                {
                    lineBuffer.setCharAt(i, Character.toLowerCase(c));
                }
            }
            renderLineWithCursor(lineBuffer.toString(), idxEnd);
        }
    }


    private void uppercaseWord()
    {
        int idxEnd = findWordEnd(lineBuffer, cursor);
        if(idxEnd != cursor)
        {
            for(int i = cursor; i < idxEnd; i++)
            {
                char c = lineBuffer.charAt(i);
                if(Character.isLowerCase(c))
                {
                    lineBuffer.setCharAt(i, Character.toUpperCase(c));
                }
            }
            renderLineWithCursor(lineBuffer.toString(), idxEnd);
        }
    }

    /**
     * Swaps the word ending at or after the cursor with the word before it, keeping the separator.
     * Example: "ab cd" with cursor 5 gives e2=5, s2=3, s1=0, e1=2, so w2="cd", sep=" ", w1="ab"
     * and the line becomes "cd ab" with cursor 5.
     */
    private void transposeWords()
    {
        if(cursor > 0)
        {
            int e2 = findWordEnd(lineBuffer, cursor); //ensure cursor is adjacent to end of second word.
            int s2 = findWordStart(lineBuffer, e2);
            int s1 = findWordStart(lineBuffer, s2);
            // Equal starts mean there is no earlier word to swap with.
            if(s1 != s2)
            {
                int e1 = findWordEnd(lineBuffer, s1);
                String w2 = lineBuffer.substring(s2, e2);
                String w1 = lineBuffer.substring(s1, e1);
                String sep = lineBuffer.substring(e1, s2);

                // The span s1..e2 is rebuilt as w2, sep, w1; its length is unchanged, so e2 still
                // marks the end of the swapped text.
                lineBuffer.delete(s1, e2);
                lineBuffer.insert(s1, w2);
                int idx = s1 + w2.length();
                lineBuffer.insert(s1 + w2.length(), sep);
                idx = idx + sep.length();
                lineBuffer.insert(idx, w1);

                renderLineWithCursor(lineBuffer.toString(), e2);
            }
        }
    }

    /**
     * Moves only the cursor by redrawing; the text is unchanged.
     */
    private void moveWordBackward()
    {
        int pos = findWordStart(lineBuffer, cursor);
        if(pos != cursor)
        {
            renderLineWithCursor(lineBuffer.toString(), pos);
        }
    }

    private void moveWordForward()
    {
        int pos = findWordEnd(lineBuffer, cursor);
        if(pos != cursor)
        {
            renderLineWithCursor(lineBuffer.toString(), pos);
        }
    }

    /**
     * Returns the idx for the END of the first word immediately after the index cursor.
     */
    public static final int findWordEnd(StringBuilder lineBuffer, int start)
    {
        // Leading whitespace is skipped; the result is the first whitespace after a non-blank, or
        // the length if the word runs to the end. Example: "ab  cd" from 2 gives 6, from 0 gives
        // 2. A start at or past the end is returned unchanged.
        if(start < lineBuffer.length())
        {
            boolean foundChars = false;
            for(int idx = start; idx < lineBuffer.length(); idx++)
            {
                char c = lineBuffer.charAt(idx);
                //exit early if the end of the buffer is reached.
                if(idx == lineBuffer.length()) { return idx;}
                if(!Character.isWhitespace(c))
                {
                    foundChars = true;
                }
                else if(foundChars)
                {
                    return idx;
                }
            }
            return lineBuffer.length();
        }
        return start;
    }

    /**
     * Returns the start idx for the word immediately BEFORE the given start idx
     */
    public static final int findWordStart(StringBuilder lineBuffer, int start)
    {
        // Scans left from start-1, skipping whitespace until a non-blank is seen, then returns the
        // index after the first whitespace before it; reaching index 0 returns 0. Example: "ab cd"
        // from 5 gives 3 and from 3 gives 0. A start of 0 is returned unchanged.
        if(start > 0)
        {
            boolean insideSpaces = false;
            for(int i = start-1; i >= 0; i--)
            {
                char c = lineBuffer.charAt(i);

                if(i == 0)
                {
                    return i;
                }

                if(!Character.isWhitespace(c))
                {
                    insideSpaces = true;
                }
                else if(insideSpaces)
                {
                    return i + 1;
                }
            }
            return start - lineBuffer.length();
        }
        return start;
    }



    private boolean isAltKeySequence(byte[] buf)
    {
        // Exactly two bytes, ESC then the key; longer escape chunks are not treated as alt keys.
        return buf[0] == ESCAPE_KEY && buf.length == 2;
    }



    /**
     * renderLineWithCursor stores the new cursor, so moving needs no separate update.
     */
    private void moveRight()
    {
        if(cursor < lineBuffer.length())
        {
            int newPos = cursor + 1;
            renderLineWithCursor(lineBuffer.toString(), newPos);
        }
    }

    private void moveLeft()
    {
        if(cursor > 0)
        {
            int newPos = cursor - 1;
            renderLineWithCursor(lineBuffer.toString(), newPos);
        }
    }

    public void moveHome() {
        renderLineWithCursor(lineBuffer.toString(), 0);
    }

    /**
     * Redraws with the cursor at the end of the text.
     */
    public void moveEnd() {
        renderLine(lineBuffer.toString());
    }

    /**
     * Removes the character left of the cursor and redraws one step back; does nothing at column
     * 0.
     */
    public void backspace() {
        if(cursor > 0 && lineBuffer.length() > 0)
        {
            lineBuffer.deleteCharAt(cursor-1);
            renderLineWithCursor(lineBuffer.toString(), cursor-1);
        }
        //todo: handle delete and vim style deletes?
    }

    /**
     * On an empty line every name in commandParams is offered; otherwise only names starting with
     * the partial last word.
     */
    private void complete()
    {
        Pair<CommandParameters, String> completionResolutionResult = resolveCompletionContext();
        CommandParameters commandParams = completionResolutionResult.getFirst();
        String partialText = completionResolutionResult.getSecond();

        Set<String> completions = null;

        if(lineBuffer.length() == 0)
        {
            completions = commandParams.keySet();
        }
        else
        {
            completions = new HashSet<>();
            if(commandParams != null)
            {
                for(String name : commandParams.keySet())
                {
                    if(name.startsWith(partialText))
                    {
                        completions.add(name);
                    }
                }
            }
        }
        showCompletions(completions);
    }

    /**
     * Starts from the root parameters, or the last result's completion parameters when enabled,
     * and descends into a parameter's children whenever a space-separated token names one; the
     * last unmatched token is the partial word. Example: "show ver" descends into show's children
     * if show is a name there, then returns them with partial "ver".
     */
    private Pair<CommandParameters, String> resolveCompletionContext()
    {
        CommandParameters commandParams = null;

        if(parseResult == null || !parseResult.isCompletionEnabled())
        {
            commandParams = shell.getRootParameters();
        }
        else
        {
            commandParams = parseResult.getCompletionParameters();
        }

        String[] tokens = lineBuffer.toString().split(" ");
        String partialParam = "";
        for(String token : tokens)
        {
            partialParam = token;
            if(commandParams.containsName(token))
            {
                partialParam = "";
                commandParams = commandParams.getEntry(token).getChildren();
            }
        }

        return new Pair<>(commandParams, partialParam);
    }

    /**
     * One match replaces the last word with it plus a space; several are listed in columns, then
     * the last word is replaced by their longest common prefix and the line is redrawn below the
     * list. No match does nothing.
     */
    private void showCompletions(Set<String> completions)
    {
        if(!completions.isEmpty())
        {
            if(completions.size() == 1)
            {
                String completion = completions.iterator().next();

                String newText = replaceLastWord(completion.trim() + " ");
                setLineText(newText);
                cursor = newText.length();
            }
            else
            {
                String choices = formatCompletionColumns(completions);
                sendChannelData(StringUtils.getUtf8Bytes("\r\n" + choices + "\r\n"));
                String common = commonPrefix(completions);
                String newText = replaceLastWord(common);
                renderLine(newText);
            }
        }
    }

    /**
     * Replaces the text after the last space, or the whole line when no space lies past index 0;
     * an empty buffer or empty replacement leaves the line as it was. Example: "show ve" with
     * "version " gives "show version ".
     */
    private String replaceLastWord(String replacement)
    {
        if(lineBuffer.length() > 0 && !StringUtils.isEmpty(replacement))
        {
            String currentLine = lineBuffer.toString();
            int pos = currentLine.lastIndexOf(" ");
            lineBuffer.setLength(0);
            if(pos > 0)
            {
                lineBuffer.append(currentLine, 0, pos).append(" ").append(replacement);
            }
            else
            {
                lineBuffer.append(replacement);
            }
        }
        return lineBuffer.toString();
    }

    /**
     * Grows the prefix one character of the first token at a time while every token still starts
     * with it. Example: {"status", "stats"} gives "stat". The set must be non-empty.
     */
    private String commonPrefix(Set<String> tokens)
    {
        StringBuilder result = new StringBuilder();
        for(char c : tokens.iterator().next().toCharArray())
        {
            String nextToken = result.toString() + c;
            for(String token : tokens)
            {
                if(!token.startsWith(nextToken))
                {
                    return result.toString();
                }
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Each cell is the longest option plus 2 characters, and a row ends when another cell would
     * reach the terminal width. Example: longest 8 gives width 10, so with 80 columns a break
     * follows the seventh cell, since 70 + 10 >= 80.
     */
    private String formatCompletionColumns(Set<String> options)
    {
        int maxLen = 0;
        for(String option : options)
        {
            maxLen = Math.max(maxLen, option.length());
        }

        maxLen += 2;

        StringBuilder results = new StringBuilder();
        int currentLineLength = 0;
        for(String option : options)
        {
            results.append(StringUtils.rightPad(option, maxLen));
            currentLineLength += maxLen;
            if(currentLineLength + maxLen >= this.columns)
            {
                results.append("\r\n");
                currentLineLength = 0;
            }
        }

        return results.toString();
    }

    /**
     * Left and right echo the client's own escape sequence back to move the terminal cursor one
     * column, adjusting cursor directly instead of redrawing the line.
     */
    public void handleArrowKey(byte[] buf)
    {
        switch(buf[2])
        {
            case ARROW_UP_CODE: // KEY_UP
                historyPrev();
                break;
            case ARROW_DOWN_CODE: // KEY_DOWN
                historyNext();
                break;
            case ARROW_RIGHT_CODE: // KEY_RIGHT
            {
                if(cursor < lineBuffer.length())
                {
                    cursor++;
                    sendChannelData(buf);
                }
                break;
            }
            case ARROW_LEFT_CODE:
            {
                if(cursor > 0)
                {
                    cursor--;
                    sendChannelData(buf);
                }
                break;
            }
        }
    }

    /**
     * When no newer entry exists, restores the line saved by historyPrev or historyFirst and calls
     * moveBackward on the history.
     */
    public void historyNext()
    {
        String nextEntry = history.getNextEntry();
        if(StringUtils.isEmpty(nextEntry))
        {
           setLineText(history.getCurrentInput());
           history.moveBackward();
        }
        else
        {
            setLineText(nextEntry);
        }
    }

    /**
     * The in-progress line is saved only if nothing is saved yet, so repeated up-arrows keep the
     * original text.
     */
    public void historyPrev()
    {
        if(StringUtils.isEmpty(history.getCurrentInput()))
        {
            history.setCurrentInput(lineBuffer.toString());
        }
        setLineText(history.getPreviousEntry());
    }

    /**
     * Null text is ignored; otherwise the cursor goes to the end of the new text.
     */
    public void setLineText(String newLineText)
    {
        if(newLineText != null)
        {
            setLineAndCursor(newLineText, newLineText.length());
        }
    }

    /**
     * Blanks the visible row first so a shorter new line leaves no old characters, then replaces
     * lineBuffer and redraws.
     */
    public void setLineAndCursor(String newLineText, int toCursorPos)
    {
        String clearLine = StringUtils.rightPad("", columns-2);
        String msg = "\r" + clearLine + " \r";
        sendChannelData(StringUtils.getUtf8Bytes(msg));
        this.lineBuffer.setLength(0);
        lineBuffer.append(newLineText);
        renderLineWithCursor(newLineText, toCursorPos);
    }

    public void renderLine(String newLineText)
    {
        renderLineWithCursor(newLineText, newLineText.length());
    }

    /**
     * Writes the prompt and full text, then a space and carriage return that blank one leftover
     * character, then the prompt and the text up to toCursorPos, so the terminal cursor ends at
     * toCursorPos. Hidden input draws only the prompt.
     */
    public void renderLineWithCursor(String newLineText, int toCursorPos)
    {
        final StringBuilder promptBuffer = new StringBuilder();
        String prompt = parseResult.getPrompt();
        promptBuffer.append(prompt);
        if(!parseResult.isHidden())
        {
            promptBuffer.append(newLineText);
        }
        int promptLen = promptBuffer.length();
        if(promptLen >= columns && columns != 0)
        {
            // When prompt and text fill a row or more, only the last promptLen % columns + 1
            // characters are kept. Example: 80 columns and length 170 remove 159 and keep 11. The
            // repositioning step below is then skipped, because it tests the untrimmed length.
            int amtToRemove = promptLen - 1 - (promptLen % columns);
            promptBuffer.delete(0, amtToRemove);
        }
        if(promptLen < columns)
        {
            promptBuffer.insert(0, "\r");
            promptBuffer.append(" \r");
            promptBuffer.append(prompt);
            if(!parseResult.isHidden()) promptBuffer.append(newLineText, 0, Math.min(newLineText.length(), toCursorPos));
        }

        //update buffer's cursor position
        this.cursor = toCursorPos;

        String msg = promptBuffer.toString();
        sendChannelData(StringUtils.getUtf8Bytes(msg));

    }

    private boolean isArrowSequence(byte[] buf)
    {
        return buf.length == 3 && buf[0] == ESCAPE_KEY && buf[1] == '[' && (buf[2] == ARROW_UP_CODE || buf[2] == ARROW_DOWN_CODE || buf[2] == ARROW_LEFT_CODE || buf[2] == ARROW_RIGHT_CODE);
    }

    /**
     * Waits until the shell reports its boot messages drained, forwarding each batch with CRLF
     * line ends and emptying the queue under its lock, then runs an empty line to get the first
     * prompt and set parseResult.
     */
    @Override
    protected void onSessionOpen() {
        BootMsgVector messageQueue = shell.getBootMessages();

        // todo: use a max timeout.
        while(!shell.isBootMessagesDrained())
        {
            synchronized(messageQueue)
            {
                for(String message : messageQueue)
                {
                    //convert newlines to CRLF so the message is displayed correctly.
                    message = message.replaceAll("\n", "\r\n");
                    sendChannelData(StringUtils.getUtf8Bytes(message));
                }
                messageQueue.removeAllElements();
            }
        }
        executeLine("");
    }

    void executeLine(String lineText)
    {
        final AccessManager accessManager = AccessManager.getInstance();
        // The finally block clears the AccessManager session id on every path, even if
        // submitCommand throws.
        try
        {
            //set the session ID of this channel as the current session while the line is executed
            accessManager.setCurrentSessionId(sessionId);

            CommandParseResult result = new CommandParseResult();
            shell.submitCommand(lineText, result);
            // Stored before output is written, so the polling thread and later keystrokes see this
            // result.
            this.parseResult = result;
            if(result.isStopped())
            {
                //flush queued messages on console exit and close the channel along with the connection.
                flushQueuedMessages();
                disconnectSession();
            }
            else
            {
                String prompt = result.getPrompt();
                String output = result.getOutput();
                String prefill = result.getPrefill();
                StringBuilder msg = new StringBuilder();
                if(!StringUtils.isEmpty(result.getMessage()))
                {
                    msg.append(result.getMessage()).append("\n");
                }
                if(!StringUtils.isEmpty(output))
                {
                    msg.append(output);
                }

                // A continuous result prints only its message and output: no prompt is shown and
                // the line being typed is kept.
                if(!result.isContinuous())
                {
                    msg.append(prompt);
                    lineBuffer.setLength(0);
                    if(!StringUtils.isEmpty(prefill))
                    {
                        msg.append(prefill);
                        lineBuffer.append(prefill);
                    }
                    cursor = lineBuffer.length();
                }
                // Converts LF to CRLF for the terminal; this also covers the prompt and prefill.
                sendChannelData(StringUtils.getUtf8Bytes(msg.toString().replaceAll("\n", "\r\n")));

                updatePollingThread(result);
            }
        }
        finally
        {
            accessManager.setCurrentSessionId(null);
        }
    }

    /**
     * Begins a polling thread if the command parse result indicates the command is
     * a "continuous" execution, in which case the CLI executes "continue" every
     * 1 second for as long as the latest parse result stays continuous.
     *
     * If the side polling thread is already started, it just exits without starting
     * another one.
     *
     * @param result {@link CommandParseResult} indicating whether the command is
     *               "continuous" or not
     */
    public void updatePollingThread(CommandParseResult result)
    {
        if(result.isContinuous()  && !pollingStarted)
        {
            pollingStarted = true;
            //Start a polling thread if one is not already started.
            Thread pollingThread = new Thread(() -> {
                // Reads parseResult outside the lock; each executeLine("continue") replaces it,
                // and a non-continuous result ends the loop.
                while(!channelClosed && parseResult.isContinuous())
                {
                    try
                    {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                    } catch(InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }
                    // Takes the same monitor as processStdinData, so a poll never runs in the
                    // middle of a keystroke chunk; channelClosed is rechecked after the sleep.
                    synchronized(CliSessionChannel.this)
                    {
                        if(channelClosed)
                        {
                            break;
                        }
                        executeLine("continue");
                    }
                }
            });
            pollingThread.setName("Cli Session Polling Thread");
            // A daemon thread does not keep the JVM alive.
            pollingThread.setDaemon(true);
            pollingThread.start();
        }
        else if(!result.isContinuous())
        {
            // Lets the next continuous command start a fresh thread.
            pollingStarted = false;
        }
    }

    /**
     * close the channel and disconnect the connection.
     */
    public void disconnectSession()
    {
        // Closes this channel, then the whole SSH connection it belongs to.
        close();
        connection.disconnect();
    }

    private void flushQueuedMessages()
    {
        // Same drain loop as onSessionOpen, but for shutdown messages; executeLine calls it before
        // disconnecting when a command stops the console.
        BootMsgVector messageQueue = shell.getShutdownMessages();

        // todo: use a max timeout.
        while(!shell.isShutdownMessagesDrained())
        {
            synchronized(messageQueue)
            {
                for(String message : messageQueue)
                {
                    //convert newlines to CRLF so the message is displayed correctly.
                    message = message.replaceAll("\n", "\r\n");
                    sendChannelData(StringUtils.getUtf8Bytes(message));
                }
                messageQueue.removeAllElements();
            }
        }
    }

    protected void onChannelClosed()
    {
        // Marks the channel closed for the polling thread and closes the command line handler.
        channelClosed = true;
        shell.close();
    }

    @Override
    protected void onLocalEOF()
    {
        System.out.println("LocalEOF");
    }
}
