/*
 * Writes a list of TokenAdminView objects to an authorizations XML file and reads such a file back
 * into that list. writeXML converts the list through Converter and marshals it with JAXB into a
 * CommentBufferedWriter. Meanwhile a CommentGenerator, registered as the marshaller's listener,
 * hands that writer a comment looked up for each marshalled object, which the writer appends after
 * the next "/>" it is given. readXML builds the schema on first use, parses with external entities
 * disabled, validates, converts and checks the result.
 */
package com.lanvebex.licensing.authorization.schema;

import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.util.Misc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLUtil {

	private static final Charset UTF8Charset = Misc.UTF8Charset;

	private static final String SCHEMA_PACKAGE = "com.lanvebex.licensing.authorization.schema";
	/**
	 * Namespace and schema file name separated by a space, the pair form that JAXB_SCHEMA_LOCATION
	 * expects on the root element.
	 */
	private static final String SCHEMA_LOCATION = "http://www.3DS.com/DSLS DSLSAuthorizations.xsd";

	public static void writeXML(List<TokenAdminView> tokenAdminViewList, File xmlFile) throws JAXBException, IOException {
		CommentBufferedWriter writer = null;
		try {
			JAXBContext jc = null;
			Map<Object, String> identMap = null;
			{
				Authorizations authorizations = Converter.convert(tokenAdminViewList);
				jc = JAXBContext.newInstance(SCHEMA_PACKAGE);
				Marshaller marshaller = jc.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, SCHEMA_LOCATION);

				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(xmlFile), UTF8Charset);
				writer = new CommentBufferedWriter(osw);

				// The map is built from this same converted tree, so its keys are the objects the
				// marshaller later passes to afterMarshal.
				identMap = Converter.getIdentMap(authorizations);

				marshaller.setListener(new CommentGenerator(writer, identMap));

				// Marshalling goes through the wrapping writer, not osw, so that comments can be
				// inserted into the output.
				marshaller.marshal(authorizations, writer);
				writer.close();
			}
		} finally {
			// Closes here only when an earlier exception is on its way: the normal path has closed
			// (and flushed) above, and a second close does nothing. Errors here are dropped.
			try {
				if (writer != null)
					writer.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Built by the first readXML call and reused by every later one; it is never reset, so a
	 * changed xsd file or CATInstallPath has no effect until the class is reloaded.
	 */
	private static Schema schema;

	public static List<TokenAdminView> readXML(File xmlFile) throws JAXBException, SAXException, Converter.AuthorizationsCheckException, FileNotFoundException {
		List<TokenAdminView> tokenViewList = null;
		FileInputStream fis = new FileInputStream(xmlFile);
		try {
			JAXBContext jc = JAXBContext.newInstance( SCHEMA_PACKAGE );
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			if ( schema == null ) {
				// GetInstallPath
				String installPath = System.getenv( "CATInstallPath" );
				if ( installPath == null ) {
					throw new FileNotFoundException( installPath );
				}
				// CATInstallPath may list several directories joined by the platform path
				// separator.
				String[] installPathArray = installPath.split( File.pathSeparator );

				// Search schema file
				File dslsauthorizations = null;
				// The first directory containing resources/xsd/DSLSAuthorizations.xsd wins; if
				// none does, the last candidate, which does not exist, is still passed to
				// newSchema.
				for ( String potentialInstallPath : installPathArray ) {
		        	File dir = new File(potentialInstallPath);
		        	{
		        		File resources = new File( dir, "resources" );
		        		{
		        			File xsd = new File( resources, "xsd" );
		        			{
		        				dslsauthorizations = new File( xsd, "DSLSAuthorizations.xsd" );
		        				if ( dslsauthorizations.exists() )
		        					break;
		        			}
		        		}
		        	}
				}
				SchemaFactory sf = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI );
				schema = sf.newSchema(dslsauthorizations);
			}
			// With a schema set, unmarshal validates the input and throws on any mismatch instead
			// of returning a partial tree.
			unmarshaller.setSchema( schema );
			// Parse without resolving external entities
			XMLReader xmlReader;
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware( true );
				spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				xmlReader = spf.newSAXParser().getXMLReader();
			} catch ( ParserConfigurationException e ) {
				throw new JAXBException( e );
			}
			// The cast requires the root element to bind to Authorizations; any other root fails
			// here with a ClassCastException.
			Object authorizations = unmarshaller.unmarshal( new SAXSource( xmlReader, new InputSource( fis ) ) );
			tokenViewList = Converter.convert( (Authorizations) authorizations);
			// Runs after conversion and may throw AuthorizationsCheckException, in which case
			// nothing is returned.
			Converter.checkValidity( tokenViewList );
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}
		return tokenViewList;
	}

	public static class CommentBufferedWriter extends BufferedWriter {

		private String comment;
		
		/**
		 * Constructor
		 * 
		 * @param out
		 * @param sz
		 */
		public CommentBufferedWriter(Writer out, int sz) {
			super(out, sz);
		}

		/**
		 * Constructor
		 * 
		 * @param out
		 */
		public CommentBufferedWriter(Writer out) {
			super(out);
		}

		@Override
		public void write(String s, int off, int len) throws IOException {
			super.write(s, off, len);
			// The test compares the whole string argument, so only a write call whose string is
			// exactly "/>" triggers it; a pending comment waits until such a call comes.
			if ((comment != null) && "/>".equals(s)) {
				// The lengths 6 and 4 are the character counts of " <!-- " and " -->".
				super.write(" <!-- ", 0, 6);
				super.write(comment, 0, comment.length());
				super.write(" -->", 0, 4);
				// Cleared so that each comment is written once.
				comment = null;
			}
		}

		public void setComment(String comment) {
			this.comment = comment;
		}
	}

	public static class CommentGenerator extends Marshaller.Listener {

		private final CommentBufferedWriter out;
		private final Map<Object, String> identMap;
		
		/**
		 * Constructor
		 * 
		 * @param out
		 * @param identMap
		 */
		public CommentGenerator(CommentBufferedWriter out, Map<Object, String> identMap) {
			this.out = out;
			this.identMap = identMap;
		}

		@Override
		public void afterMarshal(Object source) {
			super.afterMarshal(source);
			// For an object with no map entry, get returns null, which clears any pending comment,
			// so only the most recently marshalled object's comment can be emitted.
			out.setComment(identMap.get(source));
		}
	}	
}
