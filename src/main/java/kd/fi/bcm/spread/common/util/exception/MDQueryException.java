package kd.fi.bcm.spread.common.util.exception;

import kd.bos.exception.KDBizException;

/** A multi-dimensional query that the cube cannot answer (e.g. a member missing from a dimension). */
public class MDQueryException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public MDQueryException(String message) {
        // The message is passed to KDBizException unchanged.
        super(message);
    }
}
