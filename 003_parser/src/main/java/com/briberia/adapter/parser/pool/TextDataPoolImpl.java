/*
 * Lazily created singleton backing TextDataPool with a commons-pool GenericObjectPool whose
 * maximum active count comes from a system property, default 100. Borrowing runs the factory's
 * activate step, which calls init on the TextData, and returning runs passivate, which clears its
 * attributed string; failures on either path are logged, and a failed borrow yields null.
 */
package com.briberia.adapter.parser.pool;

import com.briberia.monako.parser.spi.TextData;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/*
 * TextData pool.
 * Allows the parser to reuse TextData instances.
 * Size is managed in VM properties.
 */
public final class TextDataPoolImpl implements TextDataPool {

    private static final Logger log = Logger.getLogger(TextDataPoolImpl.class);

    private static TextDataPoolImpl instance = null;

    /**
     * Static and assigned in the constructor, so it is only usable after getInstance has run once.
     */
    private static GenericObjectPool pool = null;

    private TextDataPoolImpl() {
        final String prop = System.getProperty("com.briberia.adapter.parser.pool.size",
                "100");
        // Integer.parseInt throws NumberFormatException on a non-numeric property, which escapes
        // getInstance and leaves instance null.
        pool = new GenericObjectPool(new PooledTextData(), Integer
                .parseInt(prop));
    }

    public static synchronized TextDataPool getInstance() {
        if (instance == null) {
            instance = new TextDataPoolImpl();
        }
        return instance;
    }

    /**
     * Poolable TextData
     */
    public class PooledTextData extends BasePoolableObjectFactory {

        public void destroyObject(Object obj) {
        }

        public Object makeObject() {
            return new TextData();
        }

        public void activateObject(Object obj) {
            if (obj instanceof TextData) {
                final TextData d = (TextData) obj;
                d.init();
            }
        }

        public void passivateObject(Object obj) {
            if (obj instanceof TextData) {
                final TextData d = (TextData) obj;
                d.setAttributedString(null);
            }
        }

        public boolean validateObject(Object obj) {
            return obj instanceof TextData;
        }
    }

    /**
     * Returns null when borrowing fails; callers must check.
     */
    public TextData getFromPool() {
        TextData data = null;
        try {
            data = (TextData) pool.borrowObject();
        } catch (Exception ex) {
            log.error(ex);
        }
        return data;
    }

    public void returnToPool(TextData data) {
        try {
            pool.returnObject(data);
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    public int getAvailable() {
        return pool.getNumIdle();
    }
}
