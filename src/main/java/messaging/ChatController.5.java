package messaging;

import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ItemStateListener;
import messaging.text.Device;

public final class ChatController
		implements CommandListener,ItemStateListener
{
	private ScrollableList console;
	private int pageCount = 10;
	private Displayable cmdDisplay = null;
	public static int focusedIndex = -1;
	private int[] KEYS = new int[]{ 1, 4, 6, 7, 8, 9, 2 };
	private int screenState;
	private byte displayMode;
	private int panelCount = 10;
	private int activeIndex = -1;
	private Vector[] tabbedList;
	private Vector[] tabbedChat;
	private int lineBudget = 128;
	private int[] budgetUsed;
	private int[] panelOffset;
	private Vector searchTab;
	private String searchLine;
	public static final byte[] EMOTES_CHARCODES;
	public static final String[] EMOTES_STR;
	/**Joins the names of the given devices, separated by commas*/
	private static String joinNames(Device[] devices)
	{
		if(devices==null)
		{
			// An empty array also gives "".
			return "";
		}
		StringBuffer sb = new StringBuffer();
		int size = devices.length;
		for(int i=0;i<size;i++)
		{
			if(i!=0)
			{
				sb.append(", ");
			}
			sb.append(devices[i].getName());
		}
		return sb.toString();
	}
	/**Lists the details of the given devices in square brackets*/
	private static String formatList(Device[] devices)
	{
		if(devices==null)
		{
			// Null gives "", while an empty array gives "[]".
			return "";
		}
		StringBuffer sb = new StringBuffer(128);
		int size = devices.length;
		sb.append('[');
		for(int i=0;i<size;i++)
		{
			if(i!=0)
			{
				sb.append(", ");
			}
			sb.append(devices[i].getDetails());
		}
		sb.append(']');
		return sb.toString();
	}
	/**Returns the first index in EMOTES_STR of the symbols starting with the given character*/
	public static int firstTokenIndex(char s)
	{
		switch(s)
		{
		case ':':
			return 0;
		case '(':
			return 12;
		case ';':
			return 13;
		case '+':
			return 14;
		case '<':
			return 15;
		case '|':
			return 16;
		case '*':
			return 17;
		case '^':
			return 18;
		case '8':
			return 19;
		case '!':
			return 69;
		default:
			return 0;
		}
	}
	/**Returns the last index in EMOTES_STR of the symbols starting with the given character*/
	public static int lastTokenIndex(char s)
	{
		switch(s)
		{
		case ':':
			return 66;
		case '(':
			return 66;
		case ';':
			return 65;
		case '+':
			return 14;
		case '<':
			return 15;
		case '|':
			return 16;
		case '*':
			return 17;
		case '^':
			return 18;
		case '8':
			return 21;
		case '!':
			return 66;
		default:
			return 0;
		}
	}
	public static String decodeSymbols(String fromChatString)
	{
		if(fromChatString==null)
		{
			return null;
		}
		char cs;
		StringBuffer s0 = new StringBuffer(fromChatString);
		int j = 0, size, q = 0, codeIndex, stringIndex, i=0;
		// The last character is never examined as the start of a symbol.
		while(j<s0.length()-1)
		{
			switch (cs = s0.charAt(j))
			{
			case ':':
			case ';':
			case '+':
			case '<':
			case '|':
			case '*':
			case '^':
			case '8':
			case '!':
			case '(':
			{
				// The ranges are inclusive and the first matching entry wins, so an entry listed
				// earlier beats a later one that matches a shorter start of the same text.
				for (q = firstTokenIndex(cs); q <= lastTokenIndex(cs); q++)//find match
				{
					char ch = '\uffff';
					codeIndex = EMOTES_STR[q].length();
					// Clamped to the string end, so a symbol cut short by the end compares shorter
					// and never matches.
					stringIndex = j + codeIndex > s0.length() ? s0
							.length() : j + codeIndex;
					
					String searchString = s0.toString()
					.substring(j, stringIndex).toLowerCase();
					// The text is compared in lower case, except "(S)", which stays distinct from
					// "(s)".
					if(searchString.compareTo("(s)")==0 && s0.charAt(j+1)=='S')
					{
						searchString=searchString.toUpperCase();
					}
					if(EMOTES_STR[q].compareTo(searchString)==0)
					{
						size = EMOTES_STR.length;
						for (i = 0; i < size; i++)
						{
							if (EMOTES_STR[i]
									.compareTo(searchString) == 0)
							{
								ch = (char) EMOTES_CHARCODES[i];
								break;
							}
						}
						for (i = 0; i < codeIndex - 1; i++)
						{
							s0 = s0.deleteCharAt(j);
						}
						s0.setCharAt(j, '\uffff');// to mark emoticon position
						if (ch != -1)
						{
							s0.insert(j + 1, ch);
						}
						break;
					}
				}
				break;
			}
			}
			j++;
		}
		return s0.toString();
	}
	/**Replaces up to gEnd symbols in the string with markers and
	 * returns the number of characters removed*/
	private int extractTokens(String fromChatString, int gStart, int gEnd)
	{
		String searchString;
		if(fromChatString==null)
		{
			return 0;
		}
		
		int i, j, q, codeIndex, stringIndex, deleted=0, found=0;
			
		char cs;
		
		searchTab = new Vector();
		Vector searchIndex = new Vector();
		
		StringBuffer drawString = new StringBuffer(fromChatString);
		//find out the position of emoticon
		for (j = 0; j < drawString.length() - 1; j++)
		{
			switch (cs = drawString.charAt(j))
			{
			case ':':
			case ';':
			case '+':
			case '<':
			case '|':
			case '*':
			case '^':
			case '8':
			case '!':
			case '(':
			{
				// After gEnd symbols no more are replaced, but scanning goes on.
				if(found<gEnd)
				for (q = firstTokenIndex(cs); q <= lastTokenIndex(cs); q++)//find match
				{
					codeIndex = EMOTES_STR[q].length();
					stringIndex = j + codeIndex > drawString.length() ? drawString
							.length() : j + codeIndex;
					
					searchString = drawString.toString()
							.substring(j, stringIndex).toLowerCase();
					if(searchString.compareTo("(s)")==0 && drawString.charAt(j+1)=='S')
					{
						searchString=searchString.toUpperCase();
					}
					if (EMOTES_STR[q]
							.compareTo(searchString) == 0)
					{
						searchIndex.addElement(codeFor(searchString));
						for (i = 0; i < codeIndex - 1; i++)
						{
							drawString = drawString.deleteCharAt(j);
							// Counts characters removed, e.g. 2 for a three-character symbol.
							deleted++;
						}
						drawString.setCharAt(j, '\uffff');
						found++;
						break;
					}
				}
				
			}
				break;
			}
		}
		System.gc();
		return deleted;
	}
	private void decodeTokens(String fromChatString)
	{
		if(fromChatString==null)
		{
			return;
		}

		searchTab = new Vector();
		Vector searchIndex = new Vector();
		
		String searchString;	
		int j = 0, size, q = 0, codeIndex, stringIndex, i;
		char cs;
		
		StringBuffer drawString = new StringBuffer(fromChatString);
		while(j<drawString.length()-1)
		{
			switch (cs = drawString.charAt(j))
			{
			case ':':
			case ';':
			case '+':
			case '<':
			case '|':
			case '*':
			case '^':
			case '8':
			case '!':
			case '(':
			{
				for (q = firstTokenIndex(cs); q <= lastTokenIndex(cs); q++)//find match
				{
					codeIndex = EMOTES_STR[q].length();
					stringIndex = j + codeIndex > drawString.length() ? drawString.length() : j + codeIndex;
					
					searchString = drawString.toString()
					.substring(j, stringIndex).toLowerCase();
					if(searchString.compareTo("(s)")==0 && drawString.charAt(j+1)=='S')
					{
						searchString=searchString.toUpperCase();
					}
					
					if(EMOTES_STR[q].compareTo(searchString)==0)
					{

						searchIndex.addElement(codeFor(searchString));
						for (i = 0; i < codeIndex - 1; i++)
						{
							drawString = drawString.deleteCharAt(j);
						}
						drawString.setCharAt(j, '\uffff');//mark symbol position
						break;
					}
				}
				
			}
			break;
			}
			j++;
		}
		
		searchLine = drawString.toString();
		j=0;
		int code;
		size=0;
		// Markers are paired with codes in the order they were found; j is the marker's index
		// after the deletions.
		while((j = searchLine.indexOf(0xFFFF, j))>=0)
		{
			code=((Integer)searchIndex.elementAt(size)).intValue();
			
			//only the first 8 bits are used as symbol code
			//the other bits are used as buffer to contain
			//string index position of the symbol
			code|=(j<<8);
			searchTab.addElement(new Integer(code));
			j++;
			size++;
		}
		System.gc();
	}
	private static Integer codeFor(String cmd)
	{
		int i=0, size = EMOTES_STR.length;
		for(i=0;i<size;i++)
		{
			if(EMOTES_STR[i].compareTo(cmd)==0)
			{
				return new Integer(EMOTES_CHARCODES[i]);
			}
		}
		// Null when the text is not in EMOTES_STR.
		return null;
	}
	/**Check validity of provided username*/
	private static boolean isValidUserName(String username)
	{
		// Allows 3 to 16 characters, each in the range 33..126, so spaces and non-ASCII characters
		// are rejected.
		if(username==null || username.length()<3 || 
				username.length()>16)
		return false;
		for(int i=0;i<username.length();i++)
		{
			if((username.charAt(i)<=(char)32 || username.charAt(i)>=(char)127))
			{
				return false;
			}
		}
		return true;
	}
	/**Check validity of e-mail*/
	private static boolean isValidEmail(String email)
	{
		// Needs at least one character before '@' and a '.' after it that is not the last
		// character.
		if(email==null || email.length()<5 || email.indexOf('@')<1 )
		{
			return false;
		}
		int at = email.indexOf('@');
		int dot = email.indexOf('.',at);
		int pref = email.substring(0,at).length();
		int suff = email.substring(at + 1).length();
		// The part before '@' may have at most 64 characters and the part after it at most 48.
		if(pref>64 || suff>48 || dot<0 || dot==email.length() - 1)
		{
			return false;
		}
		char c;
		String pre = email.toLowerCase();
		pre = pre.substring(0,at);
		String suf = email.toLowerCase();
		suf = suf.substring(at+1);
		for(int i=0;i<2;i++)
		{

			String sub = i==0?pre:suf;
			for(int j=0;j<sub.length();j++)
			{
				c = sub.charAt(j);
				if(MsnUtils.isSpecialChar(c))
				{
					// A second '@' is rejected.
					if(c=='@')
					{
						return false;
					}
					// A '.' may not start or end either part or follow another '.'.
					if(c=='.' && (j==0 || j==sub.length()-1 || c==sub.charAt(j-1)))
					{
						return false;
					}
				}else
				{
					return false;
				}
			}
		}
		return true;
	}
	/**Checks whether the value is null, empty or the default text*/
	private static boolean isBlankOrDefault(String value)
	{
		return value==null || value.length()==0
		|| value.compareTo(LocalizedStrings.texts[130])==0;
	}
    /**
     * Splits each message into wrapped lines and records where its symbols fall. Returns true
     * without adding anything when pString is null, pos is not below panelCount, or any entry is
     * null. Returns false, also adding nothing, when room could only be made by dropping lines at
     * or after panelOffset[pos].
     */
    private boolean addLines(String[] pString,int pos,int maxWidth,Font font)
	{
		String []breakStr;
		Vector searchIndex;
		Vector brokenStrings;
		Vector brokenTokens;
		if(pString==null || pos>=panelCount)
		{
			return true;
		}
		int x,y,z,field = 0, line, buffStart;
		int code;
			for(int s=0;s<pString.length;s++)
			{
				if(pString[s]==null)return true;
			}
			if(tabbedList[pos]==null)//first one in the list, then create it!
				tabbedList[pos] = new Vector();
			if(tabbedChat[pos] ==null)
				tabbedChat[pos] = new Vector();
			brokenTokens =new Vector();
			brokenStrings =new Vector();
			searchIndex =new Vector();
			StringBuffer sb;
			String breakString;
		// Line numbers continue from the lines already held, so they must be rebased if old lines
		// are dropped below.
		line = tabbedChat[pos].size();
		for(x = 0;x < pString.length; x++)
		{	
			if(pString[x]==null)continue;
			sb=new StringBuffer(pString[x]);
			for (int j = 0, i, q, codeIndex, stringIndex; j < sb.length() - 1; j++)
			{
				switch (sb.charAt(j))
				{
				// Unlike the other scanners, '!' does not start a symbol here.
				case ':':
				case '(':
				case '<':
				case '+':
				case ';':
				case '|':
				case '*':
				case '^':
				case '8':
					
					for (q = firstTokenIndex(sb.charAt(j)); q <= lastTokenIndex(sb.charAt(j)); q++)//find match
					{
						codeIndex = EMOTES_STR[q].length();
						stringIndex = j + codeIndex > sb.length() ? sb
								.length() : j + codeIndex;
						
						String searchString = sb.toString()
								.substring(j, stringIndex).toLowerCase();
						if(searchString.compareTo("(s)")==0 && sb.charAt(j+1)=='S')
						{
							searchString=searchString.toUpperCase();
						}
						if (EMOTES_STR[q]
								.compareTo(searchString) == 0)
						{
							searchIndex.addElement(codeFor(searchString));
							for (i = 0; i < codeIndex - 1; i++)
							{
								sb = sb.deleteCharAt(j);
							}
							sb.setCharAt(j, '\uffff');
							break;
						}
					}
					
					break;
				}
			}
			pString[x] = sb.toString();
			breakStr = MsnUtils.wrapTextByWidth(pString[x],font,maxWidth);
			if(breakStr==null)
			{
				continue;
			}
			for(y=0;y<breakStr.length;y++)
			{
				brokenStrings.addElement(breakStr[y]);
	
				for (z = 0; (z = breakStr[y].indexOf(0xFFFF, z)) >= 0; z++)
				{
					code=((Integer)searchIndex.elementAt(field)).intValue();
					// symbol code | column << 8 | line << 16
					code|=((breakStr[y].charAt(0)==(char)1?z-1:z)<<8);
					brokenTokens.addElement(new Integer(code | ((line) << 16)));
					field++;
				}
				
				line++;
			}
		}
		int curitemLength = 0;
		int itemLength;
		for(int s=0;s<brokenStrings.size();s++)
		{
			// Each character counts two budget units, so a 10-character line costs 20.
			itemLength = ((String)brokenStrings.elementAt(s)).length()<<1;
			curitemLength += itemLength;
		}
		// drop the oldest lines when the buffer budget is exceeded
		int delta = -1;
		if(curitemLength + budgetUsed[pos] >= lineBudget)
		{
			boolean found = false;
			int gap = (curitemLength+budgetUsed[pos])-
							lineBudget;
			int removed = 0;
			for(int t = 0;t<tabbedChat[pos].size();t++)
			{
				breakString = (String)tabbedChat[pos].elementAt(t);
				// Only lines starting with (char)1 are cut points; lines 0..t-1 are dropped
				// together so a wrapped message is never split.
				if(breakString.charAt(0) == (char)1 && 
						(gap<0 || (panelOffset[pos]>-1&& t>=panelOffset[pos])))
				{
					if(gap >= 0)
					{
						System.gc();
						return false;
					}
					//then clean up!
					delta = t-1;
					if(panelOffset[pos]>-1)panelOffset[pos] -= t;
					for(int g=tabbedList[pos].size()-1;g>=0;g--)
					{
						code=((Integer)tabbedList[pos].elementAt(g)).intValue();
						buffStart=code>>16;
						//update the buffStart pointer to reflect new chat offset
						if(buffStart>delta)  
						{
							// Keeps the symbol code and column and moves the line back by delta+1;
							// with t = 3, a symbol on line 5 moves to line 2.
							tabbedList[pos].setElementAt(new Integer((short)code|((buffStart-(delta+1))<<16)),g);
						}else
						{	
							tabbedList[pos].removeElementAt(g);
						}
					}
					for(int g = delta;g>=0;g--)
					{
						tabbedChat[pos].removeElementAt(g);
					}
					budgetUsed[pos]-=removed;
					found = true;
					break;
				}
				gap-=breakString.length();
				removed+=breakString.length();
			}
			//just clean out all the lines
			if(!found)
			{
				// With no cut point, everything is cleared. The new tokens are then shifted back
				// by the old line count, because their line numbers were counted after the old
				// lines.
				delta = tabbedChat[pos].size()-1;
				tabbedList[pos].removeAllElements();
				tabbedChat[pos].removeAllElements();
				budgetUsed[pos]=0;
				panelOffset[pos] = -1;
				
			}
		}
		budgetUsed[pos]+=curitemLength;
		
		if(screenState==20 && activeIndex==pos)	
		{
			panelOffset[pos]=-1;
		}else
		{
			// Keeps the index of the first line added while this panel is not the active one in
			// state 20, and does not move it on later calls.
			if(panelOffset[pos]<0)
			{
				panelOffset[pos]=tabbedChat[pos].size();
			}
		}
		//add them in the vector so it can be rendered later
		for(int s=0;s<brokenTokens.size();s++)
		{
			int modDelta = s;
			if(delta>-1)
			{
				code=((Integer)brokenTokens.elementAt(modDelta)).intValue();
				// Same rebasing as for stored tokens, because these line numbers were taken before
				// trimming.
				brokenTokens.setElementAt(new Integer((short)code|(((code>>16)-(delta+1))<<16)),s);
			}
			tabbedList[pos].addElement(brokenTokens.elementAt(modDelta));
		}
		for(int s=0;s<brokenStrings.size();s++)
		{
			tabbedChat[pos].addElement(brokenStrings.elementAt(s));
		}
		
		System.gc();
		return true;
	}
    
}
