/*
 * Converts objects to and from bytes with one shared Kryo instance, configured once in the static
 * block. serialize and deserializeNative both lock on the class, so only one thread uses Kryo at a
 * time. The InputStream overload registers the target class first, and a set records which classes
 * are already registered. Failures are logged and come back as null instead of being thrown.
 */
package com.rentedex.capcommon.trace.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializeUtil {

    private static final Logger logger = LoggerFactory.getLogger(SerializeUtil.class);

    /**
     * Kryo is not thread-safe, so every method that uses it or its registrations is synchronized.
     */
    private static final Kryo kryo = new Kryo();

    static {
        // With reference tracking off, repeated objects are written out in full each time instead
        // of as back-references.
        kryo.setReferences(false);
        // Unregistered classes are still accepted, so calling register is optional rather than a
        // precondition.
        kryo.setRegistrationRequired(false);
    }


    /**
     * Classes already passed to kryo.register; only read and changed under the class lock in
     * register.
     */
    private static final Set<Class> classSet = new HashSet<>();

    public static synchronized byte[] serialize(Object o) {
        // Null encodes as an empty array, which deserialize(byte[]) turns back into null.
        if (o == null) {
            return new byte[0];
        }
        ByteArrayOutputStream baos = null;
        Output output = null;
        try {
            baos = new ByteArrayOutputStream();
            output = new Output(baos);
            kryo.writeObject(output, o);
            // Output buffers its writes; push them into the stream before reading it
            output.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            logger.error("serialize fail", e);
        } finally {
            if (output != null) {
                output.close();
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    logger.error("baos close fail", e);
                }
            }
        }
        // Reached only when writing failed; the exception has already been logged.
        return null;
    }

    public static <T> T deserialize(byte[] bytes, Class<T> tClass) {
        // Null or empty input gives null without touching Kryo.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return deserializeNative(new ByteArrayInputStream(bytes), tClass);

    }

    private static synchronized <T> T deserializeNative(InputStream is, Class<T> tClass) {
        Input input = null;
        try {
            input = new Input(is);
            return kryo.readObject(input, tClass);
        } catch (Exception e) {
            logger.error("deserialize fail", e);
        } finally {
            if (input != null) {
                input.close();
            }
            // The caller's stream is closed here as well, so it cannot be read again afterwards.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("deserialize close fail", e);
                }
            }
        }

        return null;
    }

    public static <T> T deserialize(InputStream is, Class<T> tClass) {
        // register and deserializeNative take the lock separately, so another thread may use Kryo
        // between the two calls.
        register(tClass);
        return deserializeNative(is, tClass);
    }

    private static synchronized void register(Class c) {
        if (classSet.contains(c)) {
            return;
        }
        kryo.register(c);
        classSet.add(c);
    }
}
