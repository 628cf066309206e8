package com.ralreza.web.tapestry.components.wizard.step;

import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;

public class Port {

  @Parameter(required = true)
  @Property
  private int _port;

  /**
   * The direct-port option renders whenever this is bound, even to false; only null hides it.
   */
  @Parameter
  @Property
  private Boolean _directPort;

  /**
   * @return true if a direct port value was supplied, false otherwise
   */
  public boolean isRenderDirectPort() {
    return _directPort != null;
  }

}
