/*
 * Translates the callbacks an Android input method makes on BaseInputConnection into numbered
 * imeAction calls on a TalrifenView. A single Status field records which callback ran last, and
 * later callbacks branch on it. sendKeyEvent relies on it most, choosing between a composition
 * update, a promoted result, a delete count or a plain 256/258/257 key triple. Composing, result
 * and last-committed text live in fields that callers read through getCompStr, getResultStr and
 * getCompAttr. Keyboard package names from setKeyboardName and SystemManager product types switch
 * on alternate paths for particular keyboards and devices.
 */
package com.talrifen.input;

import android.os.Build;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import com.talrifen.common.SystemManager;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.view.TalrifenView;

import java.util.HashMap;

public class CustomBaseInputConnection extends BaseInputConnection{

	private static final String LOG_TAG = "CustomBaseInputConnection";

	/**
	 * Receives every imeAction call; assigned once in the constructor.
	 */
	private TalrifenView targetView;

	/**
	 * Compared against fixed package strings to choose keyboard-specific branches; the initial
	 * empty value matches none of them.
	 */
	private String keyboardName = "";
	/**
	 * Handed out once by getResultStr, which clears it; filled either from the composing text when
	 * a composition ends or from committed text.
	 */
	private String mResultString = "";
	/**
	 * Current composing text; its length supplies both ends of getCompAttr and decides whether key
	 * events end a composition.
	 */
	private String mCompString = "";
	/**
	 * Text of the last commitText call made outside composition or deletion; sendKeyEvent derives
	 * key codes from its first character.
	 */
	private String mCompCommitText = "";

	/**
	 * Passed as the second argument of message 271, with flag 0x200 when positive; cleared after
	 * each use so counts never carry over.
	 */
	private int mDeleteCount = 0;
	/**
	 * Key code of the previous sendKeyEvent, so a left-shift press keeps the next key-up from
	 * resetting status.
	 */
	private int mLastPrevSendkeycode = 0;
	/**
	 * Composing text from the last setComposingText; its length joins the delete count when
	 * setComposingRegion ran in between.
	 */
	private String mLastCompString = "";

	/**
	 * Set by setComposingRegion and consumed by the next setComposingText that reaches the view.
	 */
	private boolean mNotifyComposingRegion = false;

	public enum Status { CommitText, SendKeyEvent, SetComposingText, FinishComposingText, DeleteSurroundingText, ComposingRegion, NONE};

	/**
	 * Written by nearly every callback; NONE means no pending IME state.
	 */
	Status status = Status.NONE;
	
	/**
	 * Gates DebugLog; while false nothing is logged.
	 */
	private static boolean bDebug = false;
	
	/**
	 * Lookup for ascii2keycode covering punctuation, digits and space; characters sharing a key
	 * share a value, e.g. ';' and ':' both give 0xBA.
	 */
	private static final HashMap<Character, Integer> keycodeMap = new HashMap<Character, Integer>()
	{
	     {
	         put(';' , 0xBA);
	         put(':' , 0xBA);
	         put('=' , 0xBB);
	         put('+' , 0xBB);
	         put('~' , 0xC0);
	         put('!' , 0x31);
	         put('@' , 0x32);	        
	         put('#' , 0x33);
	         put('$' , 0x34);
	         put('%' , 0x35);
	         put('^' , 0x36);
	         put('&' , 0x37);
	         put('*' , 0x38);
	         put('(' , 0x39);
	         put(')' , 0x30);
	         put('_' , 0xBD);
	         put('<' , 0xBC);
	         put('-' , 0xBD); 
	         put('>' , 0xBE);
	         put('/' , 0xBF);
	         put('?' , 0xBF);
	         put('`' , 0xC0);
	         put('[' , 0xDB);
	         put('{' , 0xDB);
	         put('\\', 0xDC);
	         put('|' , 0xDC);
	         put(']' , 0xDD);
	         put('}' , 0xDD);
	         put('"' , 0xDE);
	         put('\'', 0xDE);
	         put(',' , 188);
	         put('.' , 190);
	         put('0', 48);
	         put('1', 49);
	         put('2', 50);
	         put('3', 51);
	         put('4', 52);
	         put('5', 53);
	         put('6', 54);
	         put('7', 55);
	         put('8', 56);
	         put('9', 57);
	         put(' ', 0x20);

	     }
	};

	/**
	 * fullEditor is passed through unchanged to BaseInputConnection.
	 */
	CustomBaseInputConnection (TalrifenView targetView, boolean fullEditor){

		super (targetView, fullEditor);
		this.targetView = targetView;
	}

	public void setKeyboardName(String keyboard)
	{
		keyboardName = keyboard;
	}

	/**
	 * @brief return the status of IME event
	 */
	public Status getStatus()
	{
		return status;
	}

	/**
	 * @brief Reset IME event status
	 */
	public void reset()
	{
		// Message 271 with flags 0x800 is sent only for an active composition; the delete count
		// and status are reset in every case.
		DebugLog(bDebug, "Enter reset()");
		mDeleteCount = 0;
		if( status == Status.SetComposingText )
			targetView.imeAction(271, 0, 0x800);

		status = Status.NONE;
	}

	/**
	 * @brief Close IME compose region
	 */
	public void close()
	{
		// Unlike reset, leaves mDeleteCount untouched and changes status only when a composition
		// was active.
		DebugLog(bDebug, "Enter close()");
		if( status == Status.SetComposingText )
		{
			targetView.imeAction(271, 0, 0x800);
			status = Status.NONE;
		}
	}

	/**
	 * @brief Return IME composition range
	 */
	public int[] getCompAttr()
	{
		// Both entries equal the composing length, giving an empty range at its end, e.g. "abc"
		// yields {3, 3}.
		int[] pos = new int[2];
		pos[0] =mCompString.length();
		pos[1] =mCompString.length();
		DebugLog(bDebug, "getCompAttr() Start : "+pos[0]+" End : "+pos[1]);
		return pos;
	}

	/**
	 * @brief Return composition text
	 */
	public String getCompStr()
	{
		DebugLog(bDebug, "getCompStr: " + mCompString);
		return mCompString;
	}

	/**
	 * @brief Return result text and clear it
	 */
	public String getResultStr()
	{
		// Read-and-clear, so a second call returns "" until a new result is stored.
		String endCompositionText = mResultString;
		mResultString = "";
		return endCompositionText;
	}

	public int getCursorPos()
	{
		// Returns 0 whatever the editable holds.
		return 0;
	}

	/**
	 * @brief Reset the status and clear the editable
	 */
	public void completeCompositeChar()
	{
		DebugLog(bDebug, "completeCompositeChar");
		// Clearing the editable through KeypadManager lets the next composition start from an
		// empty buffer.
		status = Status.NONE;
		KeypadManager.getInstance().clearEditable();
	}

	/**
	 * 	This method is used to deliver the specified text and move the cursor to the specified position.
	 *  @param text<code>CharSequence</code>text to commit
	 *  @param newCursorPosition<code>int</code> new cursor position
	 *
	 */
	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		// Stays false if the base call throws.
		boolean ret = false;
		if( status == Status.SetComposingText)
		{
			// While composing, the committed text becomes both the composing and the result text.
			mCompString = mResultString  = text.toString();

	        // An empty commit during composition ends it with 256 and 257 around a 271 carrying
	        // flags 0x18, then returns status to NONE.
	        if(text.length()<1)
	        {
	  			targetView.imeAction(256, 229, 0);
				targetView.imeAction(271, 0, 0x18);
				targetView.imeAction(257, 229, 0);
		        status = Status.NONE;
	        }
		}
		else if( status == Status.DeleteSurroundingText )
			mResultString = text.toString();
		else
		{
			// Any other state keeps the text for sendKeyEvent; after a deletion only the result
			// string is updated.
			mCompCommitText = text.toString();
			status = Status.CommitText;
		}

		printStatus("1commitText", text.toString());

        try{
        	// On API 24 and above, a lone "\n" committed outside composition is replayed as key
        	// events through sendCurrentText instead of entering the editable; with status
        	// CommitText those reach the Enter branch, sending 256 and 258 with 13, then 257 with
        	// 13.
        	if( Build.VERSION.SDK_INT >= 24){
        		if(status == Status.CommitText && mCompCommitText.equals("\n")){
        			sendCurrentText(mCompCommitText);
        			ret = true;
        		} else
        		  ret = super.commitText(text, newCursorPosition);
        	} else {
        		ret = super.commitText(text, newCursorPosition);
        	}
         }
         catch (IndexOutOfBoundsException e)
         {
        	 // Bounds errors from the base class are logged and swallowed, leaving ret false.
        	 Log.e(LOG_TAG,"IndexOutOfBoundsException!!!");
         }

		printStatus("2commitText", text.toString());
		return ret;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition)
	{
		boolean ret = false;

		// Captured before the base call changes the editable, so a composition emptied from a
		// non-empty buffer is still reported.
		int preEditBufferLen = getEditable().length();

		printStatus("1setComposingText", text.toString());

		try{
			ret = super.setComposingText(text, newCursorPosition);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.e(LOG_TAG,"IndexOutOfBoundsException!!!");
		}

		printStatus("2setComposingText", text.toString());
		// Skipped only when the editable was and stays empty.
		if (preEditBufferLen != 0 || getEditable().length() != 0)
		{
			// After setComposingRegion, the previous composing text is also replaced, e.g. last
			// "ab" with a pending count of 0 gives 2.
			if (mNotifyComposingRegion)
				mDeleteCount += mLastCompString.length();

			// Flags are 0x18 always, plus 0x200 when characters are to be deleted.
			long lParam = 0;
			lParam |= 0x18;
			if(mDeleteCount > 0)
				lParam |= 0x200;
	        mCompString = text.toString();

	        // Sends 256 with 229, then 269 only when no composition was active, then 271 with the
	        // count and flags, then 257.
	        targetView.imeAction(256, 229, 0);
			if( status != Status.SetComposingText)
				targetView.imeAction(269, 0, 0);
			targetView.imeAction(271, mDeleteCount, lParam);
	        targetView.imeAction(257, 229, 0);

	        // A non-empty composing text keeps the composition open; an empty one closes it.
	        if (mCompString.length() > 0)
	        	status = Status.SetComposingText;
			else
				status = Status.NONE;

			mDeleteCount = 0;
			mLastCompString = mCompString;
			mNotifyComposingRegion = false;
		}

		return ret;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength)
	{
		DebugLog(bDebug, "deleteSurroundingText [beforeLength: " + beforeLength + ", afterLength: " + afterLength + "]");
		boolean ret = false;

		try{
			ret = super.deleteSurroundingText(beforeLength, afterLength);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
		}

		// Net count, e.g. before 3 and after 1 give 2; when after exceeds before, the count is
		// negative and no 0x200 flag is set later.
		mDeleteCount = beforeLength-afterLength;

		// The next sendKeyEvent reads this status and sends the count through message 271.
		status = Status.DeleteSurroundingText;

        // For the three listed keyboard names, the deletion is sent at once as 256, 258 and 257
        // with 8, the count is dropped, and false is returned.
        if( keyboardName.equals( "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME")
        		|| keyboardName.equals( "com.android.inputmethod.latin/.LatinIME")
        		|| keyboardName.equals( "com.google.android.inputmethod.korean/.KoreanIme")
        		)
        {
			mDeleteCount = 0;
			targetView.imeAction(256, 8, 0);
			targetView.imeAction(258, 8, 0);
			targetView.imeAction(257, 8, 0);

			// report the editable as not modified
			ret = false;
        }

		return ret;
	}

	@Override
	public boolean finishComposingText()
	{
		DebugLog(bDebug, "finishComposingText: composingText = " + mCompString +", resultText = "+ mResultString +", commitText = "+ mCompCommitText);
		// Promotes the composing text to the result but leaves status unchanged, so a following
		// key event still sees SetComposingText.
		if( status == Status.SetComposingText)
		{
			mResultString = mCompString;
		}
		mDeleteCount = 0;

		return super.finishComposingText();
	}

	public boolean sendKeyEvent(KeyEvent event)
	{
		DebugLog(bDebug, "sendKeyEvent: composingText = " + mCompString +", resultText = "+ mResultString +", commitText = "+ mCompCommitText);
		int code = event.getKeyCode();

		DebugLog(bDebug, "sendKeyEvent keycode: " + code + " status: " + status + " editable: " + getEditable().toString() + " commitText: \"" + mCompCommitText + "\"");
		
		// After setComposingRegion returned false, the first key event is swallowed and only moves
		// status to SendKeyEvent.
		if( status == Status.ComposingRegion )
		{
			status = Status.SendKeyEvent;
			return true;
		}
		
		if( status == Status.SetComposingText)
		{
			// Under shift, a non-shift key-down promotes the composing text to the result and
			// sends 271 with flags 2048; shift keys alone produce nothing.
			if (((event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0 ||	code == KeyEvent.KEYCODE_SHIFT_LEFT))
			{
				if(code != KeyEvent.KEYCODE_SHIFT_LEFT && code != KeyEvent.KEYCODE_SHIFT_RIGHT) //shift key skip
				{
					if(event.getAction() == KeyEvent.ACTION_DOWN)
					{
						if (status == Status.SetComposingText)
						{
							mResultString = mCompString;
							targetView.imeAction(271,  0, 2048);
						}
						else
						{
							targetView.imeAction(256, ascii2keycode(mCompCommitText.charAt(0)), 0);
							targetView.imeAction(258, mCompCommitText.codePointAt(0), 0);
						}
					}
					else if(event.getAction() == KeyEvent.ACTION_UP)
					{
						if (status != Status.SetComposingText)
							targetView.imeAction(257, ascii2keycode(mCompCommitText.charAt(0)), 0);
					}
				}
			}
			else 
			{
				// Composing text whose first code point is in the BMP is promoted to the result;
				// otherwise digits pass as code+41, e.g. KEYCODE_5 (12) becomes 53.
				if( mCompString.length() > 0 && mCompString.codePointAt(0) < 0x10000 )
				{
					mResultString = mCompString;
					targetView.imeAction(271, 0, 0x800);
				}
				else
				{
					if (code >=KeyEvent.KEYCODE_0 && code <=KeyEvent.KEYCODE_9)
					{
						if(event.getAction() == KeyEvent.ACTION_DOWN)
						{
							targetView.imeAction(256, code+41, 0);
							targetView.imeAction(258, code+41, 0); 
						}
						else if(event.getAction() == KeyEvent.ACTION_UP)
							targetView.imeAction(257, code+41, 0);
					}
					else
					{
						if( mCompString.equals("\u119e") || mCompString.equals("\u11a2"))
						{
							// reset the keyboard for a leftover jamo
							KeypadManager.getInstance().resetSoftInputKeyboard();
						}
					}
				}

				// Enter sends 256 and 258 with 13 on key-down and 257 with 13 on key-up, after any
				// promotion above.
				if(code == KeyEvent.KEYCODE_ENTER)
				{
					if(event.getAction() == KeyEvent.ACTION_DOWN)
					{
						targetView.imeAction(256, 13, 0); 
						targetView.imeAction(258, 13, 0); 
					}
					else if(event.getAction() == KeyEvent.ACTION_UP)
						targetView.imeAction(257, 13, 0);
				}
				else if ((SystemManager.getProductType().contains("LG-F240") || SystemManager.getProductType().contains("LG-F320")) && keyboardName.equals("com.lge.ime/.LgeImeImpl"))
				{
					// For the listed products with the listed keyboard, digit key-downs are also
					// forwarded as code+41.
					if (code >=KeyEvent.KEYCODE_0 && code <=KeyEvent.KEYCODE_9 && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						targetView.imeAction(256, code+41, 0);
						targetView.imeAction(258, code+41, 0);
					}
				}
				// Any non-shift key during composition ends it and clears the composing text.
				status = Status.SendKeyEvent;
				mCompString = "";
			}
		}
		else if( status == Status.CommitText )
		{
			// Keys after a commit use fixed codes: delete 8, forward delete 46, Enter 13, Tab 9;
			// forward delete gets no 258.
			if(code == KeyEvent.KEYCODE_DEL)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					targetView.imeAction(256, 8, 0); 
					targetView.imeAction(258, 8, 0); 
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
					targetView.imeAction(257, 8, 0);    
			}
			else if(code == KeyEvent.KEYCODE_FORWARD_DEL)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
					targetView.imeAction(256, 46, 0);
				else if(event.getAction() == KeyEvent.ACTION_UP)
					targetView.imeAction(257, 46, 0);
			}
			else if(code == KeyEvent.KEYCODE_ENTER)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					targetView.imeAction(256, 13, 0); 
					targetView.imeAction(258, 13, 0); 
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
					targetView.imeAction(257, 13, 0);
			}
			else if(code == KeyEvent.KEYCODE_TAB)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					targetView.imeAction(256, 9, 0); 
					targetView.imeAction(258, 9, 0); 
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
					targetView.imeAction(257, 9, 0);
			}
			else if(code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_SHIFT_RIGHT);//skip
			else if(code == KeyEvent.KEYCODE_UNKNOWN) // combine latin string like 'á'
			{
				// KEYCODE_UNKNOWN with ACTION_MULTIPLE is the form sendCurrentText builds for text
				// with no single-key mapping.
				if(event.getAction() == KeyEvent.ACTION_MULTIPLE)	
				{
					if(mCompCommitText.length()>0)
					{
						// A BMP first character is sent as a result between 269 and 270; otherwise
						// each UTF-16 unit goes out as 256 and 258, e.g. an emoji as two surrogate
						// units.
						if(mCompCommitText.codePointAt(0) < 0x10000 )
						{
							mResultString = mCompCommitText;
						    targetView.imeAction(269, 0, 0);
						    targetView.imeAction(271,  0, 2048);
						    targetView.imeAction(270, 0, 0);
						}
						else // supplementary characters
						{
							for(int i=0; i<mCompCommitText.length(); i++)
							{
								targetView.imeAction(256, mCompCommitText.charAt(i), 0);
								targetView.imeAction(258, mCompCommitText.charAt(i), 0);
							}
						}
					}
				} else {
					// Other actions store the result and, for a BMP first character, send 256 with
					// its mapped key code, then 269 and 271.
					mResultString = mCompCommitText;
					if(mCompCommitText.length()>0 && mCompCommitText.codePointAt(0) < 0x10000 )
					{
						targetView.imeAction(256, ascii2keycode(mCompCommitText.charAt(0)),  0);
						targetView.imeAction(269, 0, 0);
						targetView.imeAction(271,  0, 2048);
					}
				}
				status = Status.SendKeyEvent;

			}
			else if (code != KeyEvent.KEYCODE_UNKNOWN)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					// Uses the committed text's first character when present, e.g. "a" gives 256
					// with 65 and 258 with 97; otherwise the Android key code.
					targetView.imeAction(256, mCompCommitText.length()>0?ascii2keycode(mCompCommitText.charAt(0)):code, 0);
					targetView.imeAction(258, mCompCommitText.length()>0?mCompCommitText.codePointAt(0):code, 0);
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
					targetView.imeAction(257, mCompCommitText.length()>0?ascii2keycode(mCompCommitText.charAt(0)):code, 0);
			}
		}
		else if( status == Status.DeleteSurroundingText )
		{
			// Flags are 0x800 always, plus 0x200 for a positive count, e.g. a count of 2 gives
			// 0xA00.
			targetView.imeAction(269, 0, 0);
			long lParam = 0;
			if(mDeleteCount > 0)
				lParam |= 0x200;
			lParam |= 0x800;

			targetView.imeAction(269, 0, 0);
			targetView.imeAction(271, mDeleteCount, lParam);

			mDeleteCount = 0;
			status = Status.SendKeyEvent;
		}
		else if( (status != Status.NONE && status != Status.SendKeyEvent) && (((event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0 || code == KeyEvent.KEYCODE_SHIFT_LEFT)) )
		{
			// Other non-idle states under shift forward the committed character, or the event's
			// own Unicode character when nothing was committed.
			if(code != KeyEvent.KEYCODE_SHIFT_LEFT && code != KeyEvent.KEYCODE_SHIFT_RIGHT) //shift key skip
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if ( mCompCommitText.length() > 0 )
					{
						targetView.imeAction(256, ascii2keycode(mCompCommitText.charAt(0)), 0);
						targetView.imeAction(258, mCompCommitText.codePointAt(0), 0);
					}
					else
					{
						// Zero means the event has no Unicode character, and nothing is sent.
						int code2 = event.getUnicodeChar();
						if( code2 != 0 )
						{
							if(event.getAction() == KeyEvent.ACTION_DOWN)
							{
								targetView.imeAction(256, code2, 0); 
								targetView.imeAction(258, code2, 0); 
							}
							else if(event.getAction() == KeyEvent.ACTION_UP)
								targetView.imeAction(257, code2, 0);    
						}
					}
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					if (status != Status.SetComposingText && mCompCommitText.length() > 0)
						targetView.imeAction(257, ascii2keycode(mCompCommitText.charAt(0)), 0);
				}
			}
		}
		else 
		{
			// Idle or SendKeyEvent state; delete keys are forwarded only when no composing text
			// remains.
			if(code == KeyEvent.KEYCODE_DEL && mCompString.length() == 0)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					targetView.imeAction(256, 8, 0); 
					targetView.imeAction(258, 8, 0); 
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
					targetView.imeAction(257, 8, 0);    
			}
			else if(code == KeyEvent.KEYCODE_FORWARD_DEL && mCompString.length() == 0)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
					targetView.imeAction(256, 46, 0);
				else if(event.getAction() == KeyEvent.ACTION_UP)
					targetView.imeAction(257, 46, 0);
			}
			else if(code == KeyEvent.KEYCODE_ENTER)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					targetView.imeAction(256, 13, 0); 
					targetView.imeAction(258, 13, 0);
					
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
					targetView.imeAction(257, 13, 0);
			}
			else
			{
				// Space sends 32 as key and character on key-down and 32 on key-up.
				if(code == KeyEvent.KEYCODE_SPACE){
					if(event.getAction() == KeyEvent.ACTION_DOWN){
						targetView.imeAction(256, 32, 0); 
						targetView.imeAction(258, 32, 0); 
					}
					else if(event.getAction() == KeyEvent.ACTION_UP)
					{
						targetView.imeAction(257, 32, 0); 
					}
					
				}
				else if( code == KeyEvent.KEYCODE_DPAD_RIGHT
						|| code == KeyEvent.KEYCODE_DPAD_LEFT
						|| code == KeyEvent.KEYCODE_DPAD_UP
						|| code == KeyEvent.KEYCODE_DPAD_DOWN)
				{
					// A pending result string triggers a soft keyboard reset before the arrow is
					// forwarded.
					if(mResultString.length() > 0)
					{
						KeypadManager.getInstance().resetSoftInputKeyboard();
					}
					// Arrow keys map to Constant VK values and send no 258.
					int keycode = arrowkey2keycode(code);
					if(event.getAction() == KeyEvent.ACTION_DOWN)
					{
						targetView.imeAction(256, keycode, 0); 
					}
					else if(event.getAction() == KeyEvent.ACTION_UP)
						targetView.imeAction(257, keycode, 0);   
				}
				else
				{
					// Keys whose Unicode character is 0 send nothing.
					int unicodeChar = event.getUnicodeChar();
					if( unicodeChar != 0 )
					{
						if(event.getAction() == KeyEvent.ACTION_DOWN)
						{
							targetView.imeAction(256, unicodeChar, 0);
							// no char event for the Samsung keypad on SHV-E330S
							if (!(SystemManager.getProductType().contains("SHV-E330S") && keyboardName.equals("com.sec.android.inputmethod/.SamsungKeypad")))
							{
								targetView.imeAction(258, unicodeChar, 0);
							}
						}
						else if(event.getAction() == KeyEvent.ACTION_UP)
							targetView.imeAction(257, unicodeChar, 0);  
						
						// clear leftover editable text on specific devices
						if( (SystemManager.getProductType().contains("LG-F240") || SystemManager.getProductType().contains("LG-F320")) && keyboardName.equals("com.lge.ime/.LgeImeImpl"))
						{
							// On these device and keyboard pairs, leftover editable text is
							// cleared after each character key.
							if(getEditable().length()>0)
								KeypadManager.getInstance().clearEditable();
						}	
						else if(SystemManager.getProductType().equals("PM66"))
						{
							if(getEditable().length()>0)
								KeypadManager.getInstance().clearEditable();
						}
							
					}
				}
			}
				// The composing text is cleared after every key in this branch.
				mCompString = "";
		}
		// On key-up, status returns to SendKeyEvent unless shift is held or the previous event was
		// left shift.
		if (mLastPrevSendkeycode != KeyEvent.KEYCODE_SHIFT_LEFT && !event.isShiftPressed())
		{
			if(event.getAction() == KeyEvent.ACTION_UP)
				status = Status.SendKeyEvent;
		}

		mLastPrevSendkeycode = code;

		if (code == KeyEvent.KEYCODE_ENTER) {

			if(event.getAction() == KeyEvent.ACTION_UP)
			{
				// Enter's key-up empties the editable in every state.
				KeypadManager.getInstance().clearEditable();
			}
		    		
		}
		// Returns true so the event is always treated as consumed.
		return true;
	}

	@Override
	public boolean setComposingRegion (int start, int end)
	{
		DebugLog(bDebug, "setComposingRegion [" + start + " " + end +"]");
		mNotifyComposingRegion = true; //Check composition is started.

		// An active composition is promoted to the result and closed with 271 and flags 2048.
		if( status == Status.SetComposingText )
		{
			mResultString = mCompString;
			mCompString = "";
			targetView.imeAction(271,  0, 2048);
			if( SystemManager.getProductType().equals("PM66") && getEditable().length()>0)
				KeypadManager.getInstance().clearEditable();
		}
		else if( status == Status.SendKeyEvent )
		{
			// Samsung keypad on API 26-27: keep the region of the last composing text
			if( Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <=27 && keyboardName.equals( "com.sec.android.inputmethod/.SamsungKeypad") && mLastCompString.length() > 0)
				return super.setComposingRegion(start, mLastCompString.length());

			// After a key event, the region length becomes the delete count, e.g. start 3 and end
			// 7 give 4, used by the next setComposingText.
			mLastCompString = "";
			mDeleteCount = end - start;
		}

		// Product type "PM66" keeps the base behaviour; all others set ComposingRegion and return
		// false, so the next key event is swallowed.
		if ( SystemManager.getProductType().equals("PM66") )
		{
			return super.setComposingRegion(start, end);
		}
		else
		{
			status = Status.ComposingRegion;
			return false;
		}
	}

	/**
	 * Letters map to upper-case ASCII, e.g. 'a' gives 65; other characters go through keycodeMap.
	 */
	public static int ascii2keycode(Character asciiCode)
	{
		int keycode = 0;

		if ((asciiCode >= 'A') && (asciiCode <= 'Z'))     // upper case
			keycode = asciiCode;
		else if ((asciiCode >= 'a') && (asciiCode <= 'z')) // lower case >> to upper
			keycode = (asciiCode - 32);
		else if (keycodeMap.get(asciiCode) != null)
			keycode = keycodeMap.get(asciiCode);
		
		// Zero means no mapping was found, so any other character, e.g. 'é', yields 229.
		if (keycode == 0)
			keycode =229;
		
		return keycode;
	}

	private int arrowkey2keycode (int keycode)
	{
		// Any other code gives 0.
		if (keycode == KeyEvent.KEYCODE_DPAD_LEFT)
			return Constant.VK_LEFT;
		else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT)
			return Constant.VK_RIGHT;
		else if (keycode == KeyEvent.KEYCODE_DPAD_UP)
			return Constant.VK_UP;
		else if (keycode == KeyEvent.KEYCODE_DPAD_DOWN)
			return Constant.VK_DOWN;
		return 0;
	}
	
	/**
	 * Reads the editable only when it is non-empty; output appears only while bDebug is true.
	 */
	private void printStatus(String method, String text)
	{
		String editable = "";
		if ( getEditable().length() > 0 )
			editable = getEditable().toString(); 

		DebugLog(bDebug, "method: " + method + " text: [" + text + "]"+ " editable: [" + editable + "]");
	}

    /**
     * Empty text does nothing. A single character becomes key events from the view's key map, or
     * the virtual keyboard map when that is null, each fed through sendKeyEvent. If getEvents
     * returns null or the text is longer, one ACTION_MULTIPLE event with KEYCODE_UNKNOWN carries
     * the whole string.
     */
    private void sendCurrentText(String line) {
        int len = line.length();
        if (len == 0) {
            return;
        }
        if (len == 1) {
            // Send a single character as key events
            KeyCharacterMap kcm = targetView.getKeyMap();
            if (kcm == null) {
                kcm = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            }
            char[] text = line.toCharArray();
            KeyEvent[] events = kcm.getEvents(text);
            if (events != null) {
                for (int i = 0; i < events.length; i++) {
                    sendKeyEvent(events[i]);
                }
                return;
            }
        }
        KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(),
                line, -1, 0);
        sendKeyEvent(event);
    }

    /**
     * Logs under LOG_TAG only when isDebug is true; every caller passes bDebug.
     */
    public void DebugLog(boolean isDebug, String message)
    {
		if (isDebug )
			Log.d(LOG_TAG, message);
    }
}
