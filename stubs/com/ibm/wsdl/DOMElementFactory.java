/*
 * Stand-in for the patched wsdl4j's reading of DOMElement (see DOMElement.java), through the served wsdl4j 1.6.3's
 * extension points: this factory (named in META-INF/services/javax.wsdl.factory.WSDLFactory, which
 * WSDLFactory.newInstance reads first) makes definitions whose messages, port types, bindings and services implement
 * DOMElement, and a reader that hands each of them the DOM element it was read from.
 */
package com.ibm.wsdl;

import com.ibm.wsdl.factory.WSDLFactoryImpl;
import com.ibm.wsdl.xml.WSDLReaderImpl;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLReader;

import org.w3c.dom.Element;

public class DOMElementFactory extends WSDLFactoryImpl
{
    /**
     * Unlike WSDLFactoryImpl.newDefinition, which returns a plain DefinitionImpl, this returns a
     * DOMDefinition, so the messages, port types, bindings and services it creates implement
     * DOMElement.
     */
    @Override
    public Definition newDefinition()
    {
        Definition definition = new DOMDefinition();
        definition.setExtensionRegistry(newPopulatedExtensionRegistry());
        return definition;
    }

    /**
     * WSDLFactoryImpl returns a plain WSDLReaderImpl; this reader also hands each parsed message,
     * port type, binding and service its DOM element, but only when it is one of the DOM classes
     * below.
     */
    @Override
    public WSDLReader newWSDLReader()
    {
        return new WSDLReaderImpl()
        {
            @Override
            protected Message parseMessage(Element element, Definition definition) throws WSDLException
            {
                return read(super.parseMessage(element, definition), element);
            }

            @Override
            protected PortType parsePortType(Element element, Definition definition) throws WSDLException
            {
                return read(super.parsePortType(element, definition), element);
            }

            @Override
            protected Binding parseBinding(Element element, Definition definition) throws WSDLException
            {
                return read(super.parseBinding(element, definition), element);
            }

            @Override
            protected Service parseService(Element element, Definition definition) throws WSDLException
            {
                return read(super.parseService(element, definition), element);
            }
        };
    }

    private static <T> T read(T wsdlElement, Element element)
    {
        if (wsdlElement instanceof ReadElement)
        {
            ((ReadElement) wsdlElement).setElement(element);
        }
        return wsdlElement;
    }

    private interface ReadElement extends DOMElement
    {
        void setElement(Element element);
    }

    static class DOMDefinition extends DefinitionImpl
    {
        @Override
        public Message createMessage()
        {
            return new DOMMessage();
        }

        @Override
        public PortType createPortType()
        {
            return new DOMPortType();
        }

        @Override
        public Binding createBinding()
        {
            return new DOMBinding();
        }

        @Override
        public Service createService()
        {
            return new DOMService();
        }
    }

    static class DOMMessage extends MessageImpl implements ReadElement
    {
        private transient Element element;

        public Element getElement()
        {
            return element;
        }

        public void setElement(Element element)
        {
            this.element = element;
        }
    }

    static class DOMPortType extends PortTypeImpl implements ReadElement
    {
        private transient Element element;

        public Element getElement()
        {
            return element;
        }

        public void setElement(Element element)
        {
            this.element = element;
        }
    }

    static class DOMBinding extends BindingImpl implements ReadElement
    {
        private transient Element element;

        public Element getElement()
        {
            return element;
        }

        public void setElement(Element element)
        {
            this.element = element;
        }
    }

    static class DOMService extends ServiceImpl implements ReadElement
    {
        private transient Element element;

        public Element getElement()
        {
            return element;
        }

        public void setElement(Element element)
        {
            this.element = element;
        }
    }
}
