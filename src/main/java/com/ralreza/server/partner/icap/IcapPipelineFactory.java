/*
 * Each call builds a new pipeline, so every ICAP channel gets its own IcapResponseHandler
 * instance.
 */
package com.ralreza.server.partner.icap;

import ch.mimo.netty.handler.codec.icap.IcapRequestEncoder;
import ch.mimo.netty.handler.codec.icap.IcapResponseDecoder;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

/**
 * Builds the pipeline of an ICAP client channel: requests are encoded, responses decoded and
 * handed to the IcapResponseHandler, which is always the last handler.
 */
public class IcapPipelineFactory implements ChannelPipelineFactory {

   @Override
   public ChannelPipeline getPipeline() {
      ChannelPipeline pipeline = Channels.pipeline();
      pipeline.addLast("encoder", new IcapRequestEncoder());
      // The decoder sits before the handler upstream, so the handler only sees decoded
      // IcapResponse objects; the encoder acts on outgoing writes only.
      pipeline.addLast("decoder", new IcapResponseDecoder());
      pipeline.addLast("handler", new IcapResponseHandler());
      return pipeline;
   }
}
