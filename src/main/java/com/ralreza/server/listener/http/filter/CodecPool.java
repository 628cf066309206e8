/*
 * Keeps one shared set of idle request handlers and hands them out by type. Each acquire or create
 * method goes through take, which reuses an idle handler from that type's queue or builds one in
 * newHandler. The handlers built from arguments come straight from their constructors instead.
 * release resets any handler and puts it back in the queue found through its getType, or drops it
 * when that type has no queue. The queues are concurrent, so taking and giving back can happen on
 * several threads, but a handler must only be released once its message is done, since the next
 * take may hand it out again.
 */
package com.ralreza.server.listener.http.filter;

import com.ralreza.server.listener.mime.ContentTypeParser;
import com.ralreza.server.listener.mime.FormDataPart;

import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands out the request handlers (codecs) that read a message body into a data funnel and encode
 * it again. A handler holds the state of one message, so each one serves one message at a time:
 * the handlers that take no arguments are kept in a pool per type and handed out again once
 * released; the handlers made with arguments are made new each time and dropped on release.
 */
public final class CodecPool
{
    /**
     * Created when the class loads, so every caller of getInstance shares the same queues.
     */
    private static final CodecPool INSTANCE = new CodecPool();

    /**
     * Idle handlers by type, for the types made without arguments.
     */
    private final Map<RequestHandlerType, Queue<RequestHandler>> _idle =
        new EnumMap<>(RequestHandlerType.class);

    private CodecPool()
    {
        // The keys put here decide what is pooled: take looks up only these types, and release
        // keeps a handler only when its type has a queue here.
        for (RequestHandlerType type : new RequestHandlerType[] {RequestHandlerType.SIMPLE,
            RequestHandlerType.RAW, RequestHandlerType.SWA, RequestHandlerType.DIME,
            RequestHandlerType.MTOM, RequestHandlerType.FORM_DATA_REST_API})
        {
            // The EnumMap is filled only here and afterwards only read with get; the per-type
            // ConcurrentLinkedQueue is what lets poll and offer run from several threads.
            _idle.put(type, new ConcurrentLinkedQueue<RequestHandler>());
        }
    }

    public static CodecPool getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return a handler that takes the body as it is (the default handler)
     */
    public RequestHandler acquireSimpleFilter()
    {
        return take(RequestHandlerType.SIMPLE);
    }

    /**
     * @return a handler that reads a SOAP message with MIME attachments
     */
    public RequestHandler acquireSwaFilter()
    {
        return take(RequestHandlerType.SWA);
    }

    public BaseRequestFilter createSimpleHandler()
    {
        return (BaseRequestFilter) take(RequestHandlerType.SIMPLE);
    }

    public BaseRequestFilter createRawHandler()
    {
        return (BaseRequestFilter) take(RequestHandlerType.RAW);
    }

    public BaseRequestFilter createSwaHandler()
    {
        return (BaseRequestFilter) take(RequestHandlerType.SWA);
    }

    public BaseRequestFilter createDimeHandler()
    {
        return (BaseRequestFilter) take(RequestHandlerType.DIME);
    }

    public BaseRequestFilter createFormDataRestApiHandler()
    {
        return (BaseRequestFilter) take(RequestHandlerType.FORM_DATA_REST_API);
    }

    /**
     * @param args the name of the MTOM parameter, if any
     */
    public BaseRequestFilter createMtomHandler(String args)
    {
        // Set on every take, whether the handler is new or reused, so the name passed here is the
        // one in effect for this message.
        BaseRequestFilter handler = (BaseRequestFilter) take(RequestHandlerType.MTOM);
        handler.setParameterName(args);
        return handler;
    }

    /**
     * @param args the name of the form parameter that holds the document
     */
    public BaseRequestFilter createFormHandler(String args)
    {
        // Built new each time rather than taken from a queue, since the name goes to the
        // constructor.
        return new FormRequestHandler(args);
    }

    /**
     * @param args the settings of the form-data reader (field name, attribute mapping)
     */
    public BaseRequestFilter createFormDataHandler(String args)
    {
        // Built new with its reader configured from args; its FORM_DATA type has no queue, so
        // release resets it and then drops it.
        return new ContentHandler(RequestHandlerType.FORM_DATA, new FormDataPart(args));
    }

    /**
     * @param args unused by the streaming handler, which keeps no parameter name
     */
    public BaseRequestFilter createStreamingHandler(String args)
    {
        StreamingRequestFilter handler = new StreamingRequestFilter();
        handler.setParameterName(args);
        return handler;
    }

    /**
     * @param args the name of the parameter that holds the document
     */
    public BaseRequestFilter createRestHandler(String args)
    {
        return new RestRequestFilter(args);
    }

    /**
     * Gives a handler back. It is reset; a pooled type is kept for the next message.
     * @param handler the handler, or null
     */
    public void release(RequestHandler handler)
    {
        if (handler == null)
        {
            return;
        }
        // Reset runs for every handler, pooled or not, so a pooled one carries no state of its
        // last message into the next take.
        handler.reset();
        // The queue is chosen by the handler's own getType, so a RawHandler goes back to RAW and a
        // ContentHandler to the type it was built with; a type with no queue gives null and the
        // handler is dropped.
        Queue<RequestHandler> idle = _idle.get(handler.getType());
        if (idle != null)
        {
            idle.offer(handler);
        }
    }

    private RequestHandler take(RequestHandlerType type)
    {
        // poll gives null when the queue is empty; the map lookup relies on the type being one of
        // the six registered in the constructor, which every caller in this class passes.
        RequestHandler handler = _idle.get(type).poll();
        return (handler != null) ? handler : newHandler(type);
    }

    private static RequestHandler newHandler(RequestHandlerType type)
    {
        // SWA and DIME both get the content-type parser and differ only in the type stored in the
        // handler; SIMPLE and any unlisted type fall to the default.
        switch (type)
        {
            case RAW:
                return new RawHandler();
            case SWA:
            case DIME:
                return new ContentHandler(type, new ContentTypeParser());
            case MTOM:
                return new MtomRequestHandler();
            case FORM_DATA_REST_API:
                // Pooled handlers are made without arguments, so the form-data reader starts with
                // null settings here.
                return new ContentHandler(type, new FormDataPart(null));
            default:
                return new SimpleRequestHandler();
        }
    }

    /**
     * The body is taken whole and passed on as it is.
     */
    private static final class RawHandler extends SimpleRequestHandler
    {
        /**
         * Overridden so that release returns this handler to the RAW queue, where take for RAW
         * finds it again.
         */
        @Override
        public RequestHandlerType getType()
        {
            return RequestHandlerType.RAW;
        }
    }

    /**
     * A multipart body read through a MIME parser: SOAP with attachments and DIME through the
     * parser that follows the content type, form data through the form-data reader.
     */
    private static final class ContentHandler extends AbstractContentHandler
    {
        private final RequestHandlerType _type;

        ContentHandler(RequestHandlerType type, ParseListener parser)
        {
            super(parser);
            // Stored per instance because one class serves SWA, DIME and the form-data types;
            // getType reports it so release finds the right queue.
            _type = type;
        }

        @Override
        public RequestHandlerType getType()
        {
            return _type;
        }

        /**
         * @return the parser that holds the parts of the message
         */
        public ParseListener getMimeParser()
        {
            return getConfig();
        }
    }
}
