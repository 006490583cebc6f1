package com.briberia.icontrol.gsm.common;

import java.io.Serializable;

/**
 * When an activation applies. A null schedule means always, the only form in use.
 */
public interface Schedule extends Serializable {
}
