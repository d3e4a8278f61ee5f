/*
 * Loads the error and warning message tables for one language from an XML definition into this
 * object's id ranges and maps. A SAX parser or an Android pull parser drives one of two inner
 * handlers that share the same logic. Each handler tracks nesting with boolean flags and writes
 * straight into the owning instance through its setters and maps. The hybrid category sets the
 * accepted id bounds. Only entries inside the language block whose id matches getLanguage(), and
 * whose ids fall in those bounds, are kept. Loading never clears earlier results, so repeated
 * loads merge into the same maps.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.util.Constant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenErrorDefinition {

	/**
	 * Receives SAX callbacks and matches element qNames against the constants ignoring case. Tags
	 * outside the recognised nesting are ignored without error.
	 */
	protected class TalrifenErrorDefinitionDefaultHandler extends DefaultHandler2 {

		private TalrifenErrorDefinition errorDefine;
		
		/**
		 * Each flag is true while the parser is inside the element of that name, and a child's
		 * flag is set only while its parent's flag is set, so together they record the path from
		 * the root.
		 */
		private boolean startedErrorDefine;
		private boolean startedInfo;
		private boolean startedCategory;
		private boolean startedData;
		private boolean startedLanguage;
		private boolean startedErrors;
		private boolean startedError;
		private boolean startedWarnings;
		private boolean startedWarning;
		
		public TalrifenErrorDefinitionDefaultHandler(TalrifenErrorDefinition errorDefine)
		{
			this.errorDefine = errorDefine;
		}
		
		public TalrifenErrorDefinition getErrorDefine() {
			return errorDefine;
		}
		
		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startDocument() throws SAXException {
			
			// Resets every flag so parsing starts at root level; a freshly built handler already
			// has them all false.
			startedErrorDefine = false;
			startedInfo = false;
			startedCategory = false;
			startedData = false;
			startedLanguage = false;
			startedErrors = false;
			startedError = false;
			startedWarnings = false;
			startedWarning = false;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			

			// Checks the deepest open level first and returns after clearing one flag, so a
			// closing tag closes only the innermost open element with its name; closing tags that
			// match no open flag change nothing.
			if( startedErrorDefine )
			{
				if( startedData )
				{
					if( startedLanguage )
					{
						if( startedErrors )
						{
							if( startedError ){
								if(qName.compareToIgnoreCase(Constant.ERROR) == 0){
									startedError = false;
									return;
								}
							}
						}
						else if( startedWarnings ){
							if( startedWarning ){
								if(qName.compareToIgnoreCase(Constant.WARNING) == 0){
									startedWarning = false;
									return;
								}
							}
						}
                        
						// Closing the errors list returns to the language level, where a warnings
						// list or another errors list may then open.
						if( startedErrors ){
							if(qName.compareToIgnoreCase(Constant.ERRORS) == 0){
								startedErrors = false;
								return;
							}
						}
						
						if( startedWarnings ){
							if(qName.compareToIgnoreCase(Constant.WARNINGS) == 0){
								startedWarnings = false;
								return;
							}
						}
						
						
					}
                    
					// Reached when no errors or warnings list is open inside the language block,
					// or when the closing tag matched neither of them.
					if( startedLanguage ){
						if(qName.compareToIgnoreCase(Constant.LANGUAGE) == 0){
							startedLanguage = false;
							return;
						}
					}
				}
				else if( startedInfo )
				{
					if( startedCategory ){
						if(qName.compareToIgnoreCase(Constant.CATEGORY) == 0){
							startedCategory = false;
							return;
						}
					}
				}
				
				// Data and info are siblings under the root; closing either one returns to root
				// level, where the other may then open.
				if( startedData ){
					if(qName.compareToIgnoreCase(Constant.DATA) == 0){
						startedData = false;
						return;
					}
				}
				
				if( startedInfo ){
					if(qName.compareToIgnoreCase(Constant.INFO) == 0){
						startedInfo = false;
						return;
					}
				}
			}
			
			// Closing the root resets to the initial state, so a later errordefine element in the
			// same stream would be read again.
			if( startedErrorDefine ){
				if(qName.compareToIgnoreCase(Constant.ERRORDEFINE) == 0){
					startedErrorDefine = false;
					return;
				}
			}

		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {

			// Walks the flags from the deepest open level outward, and every branch below the root
			// returns, so each start tag is considered at only one level.
			if( startedErrorDefine )
			{
				if( startedData ){
					if( startedLanguage ){
						// While the errors list is open, every start tag ends at the return below:
						// only error tags are read, and anything else, such as a warnings tag, is
						// ignored.
						if( startedErrors ){
							if( !startedError ){
								if(qName.compareToIgnoreCase(Constant.ERROR) == 0){
									// Long.decode accepts decimal, 0x or # hex and leading-zero
									// octal; a missing or malformed id throws and aborts the whole
									// parse, keeping any entries stored before it.
									long errorId = Long.decode(atts.getValue(Constant.ID));
									String errorMsg = atts.getValue(Constant.MSG);
									// The inclusive bounds are read at this moment, so the hybrid
									// category must come before data, and with the default bounds
									// of 0 only id 0 passes. For example, bounds 0x1000..0x1FFF
									// keep id 0x1010 (4112) and drop 0x2000 (8192). A repeated id
									// overwrites the earlier message, and a missing msg stores
									// null.
									if( errorId >= errorDefine.getErrorStart() && errorId <= errorDefine.getErrorEnd() )
										errorDefine.getErrorMessages().put(errorId, errorMsg);
								}
							}
							return;
						}
						else if( startedWarnings ){
							if( !startedWarning ){
								if(qName.compareToIgnoreCase(Constant.WARNING) == 0){
									long warningId = Long.decode(atts.getValue(Constant.ID));
									String warningMsg = atts.getValue(Constant.MSG);
									// Same inclusive check against the warning bounds; a duplicate
									// id replaces the earlier message.
									if( warningId >= errorDefine.getWarningStart() && warningId <= errorDefine.getWarningEnd() )
										errorDefine.getWarningMessages().put(warningId, warningMsg);
								}
							}
							return;
						}
                        
						// Reached only while no list is open inside the language block, so errors
						// and warnings lists can follow one another but not nest.
						if( !startedErrors ){
							if(qName.compareToIgnoreCase(Constant.ERRORS) == 0){
								startedErrors = true;
								return;
							}
						}
						
						if( !startedWarnings ){
							if(qName.compareToIgnoreCase(Constant.WARNINGS) == 0){
								startedWarnings = true;
								return;
							}
						}
						return;
					}
                    
					// Only a language element whose id equals getLanguage() ignoring case is
					// entered. With the default "English", id "english" matches while "Korean"
					// does not, and that block is then skipped by the return below.
					if( !startedLanguage ){
						if(qName.compareToIgnoreCase(Constant.LANGUAGE) == 0){
							String lang = atts.getValue(Constant.ID);
							if( lang != null &&
									errorDefine.getLanguage().compareToIgnoreCase(lang) == 0 ){
								startedLanguage = true;
								return;
							}
						}
					}
					// Every start tag inside data but outside a matching language block ends here,
					// so non-matching blocks and all their children are skipped.
					return;
				}
				else if( startedInfo ){
					// Only a category whose id equals the hybrid constant ignoring case is read;
					// any other category leaves the bounds unchanged.
					if( !startedCategory ){
						if(qName.compareToIgnoreCase(Constant.CATEGORY) == 0){
							String catId = atts.getValue(Constant.ID);
							if( catId != null &&
									catId.compareToIgnoreCase(Constant.HYBRID) == 0 ){
								
								String errorStart = atts.getValue(Constant.ERRORSTART);
								String errorEnd = atts.getValue(Constant.ERROREND);
								String warningStart = atts.getValue(Constant.WARNINGSTART);
								String warningEnd = atts.getValue(Constant.WARNINGEND);
								
								// An absent or empty range attribute keeps the current bound, so a
								// category may set only some of the four; a malformed value throws
								// from Long.decode.
								if( errorStart != null && errorStart.length() > 0 )
									errorDefine.setErrorStart(Long.decode(errorStart));
								if( errorEnd != null && errorEnd.length() > 0 )
									errorDefine.setErrorEnd(Long.decode(errorEnd));
								
								if( warningStart != null && warningStart.length() > 0 )
									errorDefine.setWarningStart(Long.decode(warningStart));
								if( warningEnd != null && warningEnd.length() > 0 )
									errorDefine.setWarningEnd(Long.decode(warningEnd));

								startedCategory = true;
								
								return;
							}
						}
					}
					return;
				}
				
				// Directly under the root only data and info are recognised; any other tag falls
				// through and is ignored.
				if( !startedData ){
					if(qName.compareToIgnoreCase(Constant.DATA) == 0){
						startedData = true;
						return;
					}
				}
				
				if( !startedInfo ){
					if(qName.compareToIgnoreCase(Constant.INFO) == 0){
						startedInfo = true;
						return;
					}
				}
			}
			
			// The root must be seen first, and every tag before it is ignored; once the root is
			// open, a nested errordefine tag is ignored as well.
			if( !startedErrorDefine ){
				if(qName.compareToIgnoreCase(Constant.ERRORDEFINE) == 0){
					startedErrorDefine = true;
					return;
				}
			}

		}

	}
	
	/**
	 * Runs the same flag state machine as the SAX handler, but parse(XmlResourceParser) calls it
	 * with plain tag names and an attribute map, so a change to one handler must be repeated in
	 * the other to keep both loaders alike.
	 */
	protected class TalrifenErrorDefinitionHandler {

		private TalrifenErrorDefinition errorDefine;
		
		private boolean startedErrorDefine;
		private boolean startedInfo;
		private boolean startedCategory;
		private boolean startedData;
		private boolean startedLanguage;
		private boolean startedErrors;
		private boolean startedError;
		private boolean startedWarnings;
		private boolean startedWarning;
		
		public TalrifenErrorDefinitionHandler(TalrifenErrorDefinition errorDefine)
		{
			this.errorDefine = errorDefine;
		}
		
		public TalrifenErrorDefinition getErrorDefine() {
			return errorDefine;
		}
		
		public void endDocument() {
		}

		public void startDocument() {
			
			startedErrorDefine = false;
			startedInfo = false;
			startedCategory = false;
			startedData = false;
			startedLanguage = false;
			startedErrors = false;
			startedError = false;
			startedWarnings = false;
			startedWarning = false;
		}

		/**
		 * Mirrors endElement above, taking the tag name reported by the pull parser.
		 */
		public void endTag( String name)
				{
			

			if( startedErrorDefine )
			{
				if( startedData )
				{
					if( startedLanguage )
					{
						if( startedErrors )
						{
							if( startedError ){
								if(name.compareToIgnoreCase(Constant.ERROR) == 0){
									startedError = false;
									return;
								}
							}
						}
						else if( startedWarnings ){
							if( startedWarning ){
								if(name.compareToIgnoreCase(Constant.WARNING) == 0){
									startedWarning = false;
									return;
								}
							}
						}
                        
						if( startedErrors ){
							if(name.compareToIgnoreCase(Constant.ERRORS) == 0){
								startedErrors = false;
								return;
							}
						}
						
						if( startedWarnings ){
							if(name.compareToIgnoreCase(Constant.WARNINGS) == 0){
								startedWarnings = false;
								return;
							}
						}
						
						
					}
                    
					if( startedLanguage ){
						if(name.compareToIgnoreCase(Constant.LANGUAGE) == 0){
							startedLanguage = false;
							return;
						}
					}
				}
				else if( startedInfo )
				{
					if( startedCategory ){
						if(name.compareToIgnoreCase(Constant.CATEGORY) == 0){
							startedCategory = false;
							return;
						}
					}
				}
				
				if( startedData ){
					if(name.compareToIgnoreCase(Constant.DATA) == 0){
						startedData = false;
						return;
					}
				}
				
				if( startedInfo ){
					if(name.compareToIgnoreCase(Constant.INFO) == 0){
						startedInfo = false;
						return;
					}
				}
			}
			
			if( startedErrorDefine ){
				if(name.compareToIgnoreCase(Constant.ERRORDEFINE) == 0){
					startedErrorDefine = false;
					return;
				}
			}

		}

		/**
		 * Mirrors startElement above; atts.get returns null for a missing attribute, and for an id
		 * that null reaches Long.decode and throws.
		 */
		public void startTag(String name,
				Map<String,String> atts)
				{

			if( startedErrorDefine )
			{
				if( startedData ){
					if( startedLanguage ){
						if( startedErrors ){
							if( !startedError ){
								if(name.compareToIgnoreCase(Constant.ERROR) == 0){
									long errorId = Long.decode(atts.get(Constant.ID));
									String errorMsg = atts.get(Constant.MSG);
									if( errorId >= errorDefine.getErrorStart() && errorId <= errorDefine.getErrorEnd() )
										errorDefine.getErrorMessages().put(errorId, errorMsg);
								}
							}
							return;
						}
						else if( startedWarnings ){
							if( !startedWarning ){
								if(name.compareToIgnoreCase(Constant.WARNING) == 0){
									long warningId = Long.decode(atts.get(Constant.ID));
									String warningMsg = atts.get(Constant.MSG);
									if( warningId >= errorDefine.getWarningStart() && warningId <= errorDefine.getWarningEnd() )
										errorDefine.getWarningMessages().put(warningId, warningMsg);
								}
							}
							return;
						}
                        
						if( !startedErrors ){
							if(name.compareToIgnoreCase(Constant.ERRORS) == 0){
								startedErrors = true;
								return;
							}
						}
						
						if( !startedWarnings ){
							if(name.compareToIgnoreCase(Constant.WARNINGS) == 0){
								startedWarnings = true;
								return;
							}
						}
						return;
					}
                    
					if( !startedLanguage ){
						if(name.compareToIgnoreCase(Constant.LANGUAGE) == 0){
							String lang = atts.get(Constant.ID);
							if( lang != null &&
									errorDefine.getLanguage().compareToIgnoreCase(lang) == 0 ){
								startedLanguage = true;
								return;
							}
						}
					}
					return;
				}
				else if( startedInfo ){
					if( !startedCategory ){
						if(name.compareToIgnoreCase(Constant.CATEGORY) == 0){
							String catId = atts.get(Constant.ID);
							if( catId != null &&
									catId.compareToIgnoreCase(Constant.HYBRID) == 0 ){
								
								String errorStart = atts.get(Constant.ERRORSTART);
								String errorEnd = atts.get(Constant.ERROREND);
								String warningStart = atts.get(Constant.WARNINGSTART);
								String warningEnd = atts.get(Constant.WARNINGEND);
								
								if( errorStart != null && errorStart.length() > 0 )
									errorDefine.setErrorStart(Long.decode(errorStart));
								if( errorEnd != null && errorEnd.length() > 0 )
									errorDefine.setErrorEnd(Long.decode(errorEnd));
								
								if( warningStart != null && warningStart.length() > 0 )
									errorDefine.setWarningStart(Long.decode(warningStart));
								if( warningEnd != null && warningEnd.length() > 0 )
									errorDefine.setWarningEnd(Long.decode(warningEnd));

								startedCategory = true;
								
								return;
							}
						}
					}
					return;
				}
				
				if( !startedData ){
					if(name.compareToIgnoreCase(Constant.DATA) == 0){
						startedData = true;
						return;
					}
				}
				
				if( !startedInfo ){
					if(name.compareToIgnoreCase(Constant.INFO) == 0){
						startedInfo = true;
						return;
					}
				}
			}
			
			if( !startedErrorDefine ){
				if(name.compareToIgnoreCase(Constant.ERRORDEFINE) == 0){
					startedErrorDefine = true;
					return;
				}
			}

		}

	}	
	
	/**
	 * One factory serves every parse on this instance; newSAXParser sets its features again before
	 * each parser is built.
	 */
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	
	/**
	 * Defaults to the English name of the default locale's language, such as "English" or
	 * "Korean"; call setLanguage before load to select a different language block.
	 */
	private String language = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
	/**
	 * Inclusive id bounds, filled from the hybrid category; they are all 0 by default, which
	 * admits only id 0.
	 */
	private long errorStart = 0;
	private long errorEnd = 0;
	private long warningStart = 0;
	private long warningEnd = 0;

	/**
	 * Keyed by decoded id and filled by the handlers; load never clears them, so repeated loads
	 * merge and later messages replace earlier ones with the same id.
	 */
	private Map<Long, String> errorMessages = new HashMap<Long, String>();
	private Map<Long, String> warningMessages = new HashMap<Long, String>();
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// public getter/setter 
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public long getErrorStart() {
		return errorStart;
	}

	public void setErrorStart(long errorStart) {
		this.errorStart = errorStart;
	}

	public long getErrorEnd() {
		return errorEnd;
	}

	public void setErrorEnd(long errorEnd) {
		this.errorEnd = errorEnd;
	}

	public long getWarningStart() {
		return warningStart;
	}

	public void setWarningStart(long warningStart) {
		this.warningStart = warningStart;
	}

	public long getWarningEnd() {
		return warningEnd;
	}

	public void setWarningEnd(long warningEnd) {
		this.warningEnd = warningEnd;
	}

	public Map<Long, String> getErrorMessages() {
		return errorMessages;
	}

	/**
	 * The handlers fetch the map through the getter for each entry, so a map set here receives the
	 * entries from later loads.
	 */
	public void setErrorMessages(Map<Long, String> errorMessages) {
		this.errorMessages = errorMessages;
	}

	public Map<Long, String> getWarningMessages() {
		return warningMessages;
	}

	public void setWarningMessages(Map<Long, String> warningMessages) {
		this.warningMessages = warningMessages;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// protected methods
	
	// creates a parser that does not resolve external entities where the parser supports it
	private SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		try {
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException | SAXException e) {
			// features not supported by this parser
		}
		return parserFactory.newSAXParser();
	}
	
	/**
	 * Each parse overload builds a new parser and a fresh handler bound to this instance; parse
	 * errors reach the caller and may leave the maps partly filled.
	 */
	protected void parse(File f)
			throws ParserConfigurationException, SAXException, IOException {

		SAXParser parser = null;
		parser = newSAXParser();
		
		parser.parse(f, new TalrifenErrorDefinitionDefaultHandler(this));
	}
	
	protected void parse(InputSource is)
			throws ParserConfigurationException, SAXException, IOException {

		SAXParser parser = null;
		parser = newSAXParser();
		
		parser.parse(is, new TalrifenErrorDefinitionDefaultHandler(this));
	}

	protected void parse(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {

		SAXParser parser = null;
		parser = newSAXParser();
		
		parser.parse(in, new TalrifenErrorDefinitionDefaultHandler(this));
	}

	protected void parse(String uri)
			throws ParserConfigurationException, SAXException, IOException {

		SAXParser parser = null;
		parser = newSAXParser();
		
		parser.parse(uri, new TalrifenErrorDefinitionDefaultHandler(this));
	}
	
	protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException
	{
		TalrifenErrorDefinitionHandler handler = new TalrifenErrorDefinitionHandler(this);
		
		// If the parser is already past START_DOCUMENT, startDocument is never called, which is
		// harmless because a new handler's flags start false.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				handler.startDocument();
				break;
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				// A fresh map for each tag keeps one tag's attributes from carrying over into the
				// next.
				HashMap<String, String> atts = new HashMap<String,String>();
				for(int i=0;i<parser.getAttributeCount();i++)
				{
					atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				handler.startTag(name, atts);
				break;
			case XmlPullParser.END_TAG:
				 name = parser.getName();
				handler.endTag(name);
				break;
			case XmlPullParser.END_DOCUMENT:
				handler.endDocument();
				break;
			}
			// next() also returns text and other events, which the switch ignores.
			eventType = parser.next();
		}
		handler.endDocument();
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// public methodes
	
	public void load(File f)
			throws ParserConfigurationException, SAXException, IOException {
		// Each public load delegates to the matching parse overload, and the results accumulate in
		// this instance.
		parse(f);
	}

	public void load(InputSource is)
			throws ParserConfigurationException, SAXException, IOException {
		parse(is);
	}

	public void load(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {
		parse(in);
	}
	
	public void load(String uri)
			throws ParserConfigurationException, SAXException, IOException {
		parse(uri);
	}
	
	public void load(XmlResourceParser parser) throws XmlPullParserException, IOException{
		parse(parser);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// protected methods
    protected void print(PrintStream out)
	{
		out.println("=== Error Define");
		out.println("language = \"" + language + "\"");
		out.println("errorStart = " + errorStart);
		out.println("errorEnd = " + errorEnd);
		out.println("warningStart = " + warningStart);
		out.println("warningEnd = " + warningEnd);
		
		if( errorMessages.size() > 0 ){
			out.println("--- error messages");
			// Iterates in HashMap order, so ids print in no particular order.
			Iterator<Long> iter = errorMessages.keySet().iterator();
			while( iter.hasNext() )
			{
				Long errorId = iter.next();
				String errorMsg = errorMessages.get(errorId);
				out.println(errorId + " : " + errorMsg);
			}
		}

		if( warningMessages.size() > 0 ){
			out.println("--- warning messages");
			Iterator<Long> iter = warningMessages.keySet().iterator();
			while( iter.hasNext() )
			{
				Long warningId = iter.next();
				String warningMsg = warningMessages.get(warningId);
				out.println(warningId + " : " + warningMsg);
			}
		}
		

	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// test methodes 
	
	public static void main(String argv[]) throws ParserConfigurationException, SAXException, IOException
	{
		
		TalrifenErrorDefinition ed = new TalrifenErrorDefinition();
		
		// The relative path is resolved against the JVM's working directory.
		File f = new File("./res/xml/errordefine.xml");
		
		ed.load(f);

		
		ed.print(System.out);
		
		
	}
	

	
}
