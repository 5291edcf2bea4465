/*
 * Loads an XSD with Xerces and converts the global element named by root into a Datatype tree.
 * createSchema validates the loaded model, then hands the element to toDatatype. toDatatype and
 * addParticle recurse into each other: toDatatype resolves one element's type, and addParticle
 * walks a content model into an ordered field map. typeStack is an instance field that holds the
 * complex types being expanded, so every call on one instance shares it.
 */
package milerix.tools.filecrawler.generic.parser.xml;

import milerix.tools.filecrawler.ERRORCODE;
import milerix.tools.filecrawler.generic.typedetection.Datatype;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;

/**
 * Turns an XSD into a schema tree rooted at a named element. Complex types become structs of their
 * attributes and child elements, repeating elements become arrays, simple types map through
 * IWXmlConstants. Mixed content and recursive types are kept as text (flagged so the XML parser
 * returns their markup).
 */
public class SchemaBuilder {

	private static final Logger LOGGER = Logger.getLogger(SchemaBuilder.class);
	private final String xsdBaseDir;
	/**
	 * The complex types now being expanded, innermost on top. A type met again while it is on the
	 * stack is recursive and becomes text instead of expanding without end.
	 */
	private final Deque<XSTypeDefinition> typeStack = new ArrayDeque<XSTypeDefinition>();

	public SchemaBuilder(String xsdBaseDir) {
		this.xsdBaseDir = xsdBaseDir;
	}

	/**
	 * Only a global element whose local name equals root exactly can match, and the first one in
	 * getComponents order wins. Load errors raise INVALIDXSD and a missing root raises
	 * INVALIDXMLROOT.
	 */
	public Datatype createSchema(File xsd, String root, String encoding) throws ConverterException, IOException {
		final List<String> errors = new ArrayList<String>();
		XMLSchemaLoader loader = new XMLSchemaLoader();
		// Warnings are dropped, while errors and fatal errors are collected. Returning true lets
		// the loader go on, so all errors are reported together.
		loader.setParameter("error-handler", new DOMErrorHandler() {
			@Override
			public boolean handleError(DOMError error) {
				if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
					errors.add(error.getMessage());
				}
				return true;
			}
		});
		XSModel model;
		// The stream is closed once load returns or throws.
		try (InputStream in = new FileInputStream(xsd)) {
			model = loader.load(new DOMInputImpl(null, xsd.toURI().toString(), new File(xsdBaseDir).toURI().toString(), in, encoding));
		}
		if (model == null || !errors.isEmpty()) {
			LOGGER.error("Invalid xsd " + xsd + ": " + errors);
			throw new ConverterException("Invalid xsd " + xsd + ": " + errors, ERRORCODE.INVALIDXSD);
		}
		XSNamedMap elements = model.getComponents(XSConstants.ELEMENT_DECLARATION);
		for (int i = 0; i < elements.getLength(); i++) {
			XSElementDeclaration element = (XSElementDeclaration) elements.item(i);
			if (element.getName().equals(root)) {
				return toDatatype(element);
			}
		}
		throw new ConverterException("Root element " + root + " not found in " + xsd, ERRORCODE.INVALIDXMLROOT);
	}

	private Datatype toDatatype(XSElementDeclaration element) {
		XSTypeDefinition type = element.getTypeDefinition();
		Datatype datatype;
		if (type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
			datatype = toPrimitive((XSSimpleTypeDefinition) type);
		} else if (typeStack.contains(type)) {
			datatype = Datatype.get(Types.VARCHAR, 0, 0, null, true, false, true);
		} else {
			XSComplexTypeDefinition complex = (XSComplexTypeDefinition) type;
			if (complex.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_MIXED) {
				datatype = Datatype.get(Types.VARCHAR, 0, 0, null, true, true, false);
			} else if (complex.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE) {
				// Simple content, meaning text with attributes, keeps only the text's type, so the
				// attributes are not added.
				datatype = toPrimitive(complex.getSimpleType());
			} else {
				// The type is pushed before its children are visited so that a nested use of it is
				// caught above. It is popped once the fields are built.
				typeStack.push(type);
				Map<String, Datatype> fields = new LinkedHashMap<String, Datatype>();
				XSObjectList attributes = complex.getAttributeUses();
				// Attributes enter the map first, then child elements in content-model order. A
				// child that shares an attribute's name replaces its value but keeps the
				// attribute's position, because LinkedHashMap keeps the first insertion order.
				for (int i = 0; i < attributes.getLength(); i++) {
					String name = ((XSAttributeUse) attributes.item(i)).getAttrDeclaration().getName();
					fields.put(name, named(toPrimitive(((XSAttributeUse) attributes.item(i)).getAttrDeclaration().getTypeDefinition()), name));
				}
				if (complex.getParticle() != null) {
					addParticle(complex.getParticle(), fields);
				}
				typeStack.pop();
				// A complex type with no attributes and no child elements becomes plain text, not
				// an empty struct.
				datatype = fields.isEmpty() ? Datatype.getText() : Datatype.getStruct(fields);
			}
		}
		return named(datatype, element.getName());
	}

	private void addParticle(XSParticle particle, Map<String, Datatype> fields) {
		addParticle(particle, fields, false);
	}

	private void addParticle(XSParticle particle, Map<String, Datatype> fields, boolean repeated) {
		XSTerm term = particle.getTerm();
		// Repetition is passed down. Once this particle or any enclosing group can occur more than
		// once, every element below it becomes an array. For example, an unbounded sequence of a
		// and b yields arrays a and b. Choice branches all become fields, and wildcards, being
		// neither a group nor an element, are skipped.
		boolean many = repeated || particle.getMaxOccursUnbounded() || particle.getMaxOccurs() > 1;
		if (term instanceof XSModelGroup) {
			XSObjectList particles = ((XSModelGroup) term).getParticles();
			for (int i = 0; i < particles.getLength(); i++) {
				addParticle((XSParticle) particles.item(i), fields, many);
			}
		} else if (term instanceof XSElementDeclaration) {
			Datatype child = toDatatype((XSElementDeclaration) term);
			if (many) {
				// The array takes the child's name so the field key, the node name and the Hive
				// name agree.
				child = named(Datatype.getArray(child), child.getNodeName());
			}
			fields.put(child.getNodeName(), child);
		}
	}

	private static Datatype toPrimitive(XSSimpleTypeDefinition type) {
		// Only atomic types are looked up by built-in kind. List types, union types and unmapped
		// kinds become text.
		Integer sqlType = type.getVariety() == XSSimpleTypeDefinition.VARIETY_ATOMIC ? IWXmlConstants.primitives.get(type.getBuiltInKind()) : null;
		if (sqlType == null) {
			return Datatype.getText();
		}
		switch (sqlType) {
		case Types.DATE:
			return Datatype.getDate("yyyy-MM-dd");
		case Types.TIMESTAMP:
			return Datatype.getTimestamp("yyyy-MM-dd'T'HH:mm:ss");
		default:
			// The arguments are scale 18 and precision 38, and relaxed is true. The numbers only
			// take effect for DECIMAL and for the relaxed fallback, which turns an unlisted SQL
			// type into STRING instead of throwing.
			return Datatype.get(sqlType, 18, 38, null, true, false, false);
		}
	}

	/**
	 * Renames in place and returns the same object, setting the node name and the Hive name to the
	 * XML name.
	 */
	private static Datatype named(Datatype datatype, String name) {
		datatype.setNodeName(name);
		datatype.setHiveName(name);
		return datatype;
	}
}
