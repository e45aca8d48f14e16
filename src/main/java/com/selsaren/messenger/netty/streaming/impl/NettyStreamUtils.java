/*
 * Defines the 4-byte chunk header layout shared by the streaming encoder and decoder, and builds,
 * at class load, a per-class message size limit from a system property. The top bit marks that
 * another chunk follows, the next bit marks a special non-data header, and the low 30 bits hold
 * the payload length. The setMaxSize methods use the size provider to stamp a limit onto request
 * and response messages, which getMaxSize later reads back for the output stream.
 */
package com.selsaren.messenger.netty.streaming.impl;

import com.selsaren.chunk.direct.allocator.impl.NativeMemoryAllocatorUtil;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.IInitialDiscoveryMessage;
import com.selsaren.messenger.netty.impl.ANettyMessage;
import com.selsaren.messenger.netty.impl.NettyRequestMessage;
import com.selsaren.messenger.netty.impl.NettyResponseMessage;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.util.Arrays;
import java.util.function.ToLongFunction;

public class NettyStreamUtils {
	/** 
	 * Length of a chunk header 
	 */
	protected static final int HEADER_LEN = 4;
	/**
	 * Multiplication and subtraction bind tighter than the shift, so this is 1 << (4 * 8 - 1) = 1
	 * << 31, the sign bit.
	 */
	protected static final int HAS_NEXT_HEADER_FLAG = 0x1 << HEADER_LEN * Byte.SIZE - 1;
	/**
	 * 1 << 30, the bit just below the has-next flag.
	 */
	protected static final int SPECIAL_HEADER_FLAG = 0x1 << HEADER_LEN * Byte.SIZE - 2;
	/**
	 * Keeps the low 30 bits, so a chunk payload can be at most 0x3FFFFFFF bytes.
	 */
	protected static final int HEADER_PAYLOAD_MASK = ~(HAS_NEXT_HEADER_FLAG | SPECIAL_HEADER_FLAG);
	protected static final int HAS_EXCEPTION_SPECIAL_FLAG = 0x1;

	public static final String NETTY_MAX_SIZE_PROPERTY = "qfs.distribution.netty.message.maxSize";
	public static ToLongFunction<Class<?>> MAX_SIZE_PROVIDER;
	public static final int DEFAULT_MAX_SIZE = 1073741824;

	static {
		String maxSizeProperty = System.getProperty(NETTY_MAX_SIZE_PROPERTY);
		if(maxSizeProperty != null) {
			try {
				MAX_SIZE_PROVIDER = initMaxSizePropertyMap(maxSizeProperty);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new QuartetRuntimeException(e);
			}
		}
		else {
			// Without the property, every class gets the default limit of 2^30 bytes.
			MAX_SIZE_PROVIDER = (c) -> DEFAULT_MAX_SIZE;
		}
	}

	public static boolean isRegularChunk(int header) {
		return (header & SPECIAL_HEADER_FLAG) == 0;
	}

	public static boolean hasNext(int header) {
		return (header & HAS_NEXT_HEADER_FLAG) != 0;
	}

	public static boolean isExceptionMessage(int header) {
		// Exact equality, so a special header that also carries length or has-next bits is not an
		// exception message.
		return header == (SPECIAL_HEADER_FLAG | HAS_EXCEPTION_SPECIAL_FLAG);
	}

	public static int getChunkLength(int header) {
		return header & HEADER_PAYLOAD_MASK;
	}


	public static long getMaxSize(Object msg) {
		if (msg instanceof ANettyMessage) {
			return ((ANettyMessage)msg).getMaxSize();
		}
		// Zero means the output stream never aborts on size.
		return 0;
	}


	public static void setMaxSize(NettyResponseMessage msg) {
		IBroadcastResult<?> result = msg.getMsg();

		// Null and Throwable answers keep whatever limit the message already has.
		if (MAX_SIZE_PROVIDER == null || result.getAnswer() == null || result.getAnswer() instanceof Throwable) {
			return;
		}


		long maxSize = MAX_SIZE_PROVIDER.applyAsLong(result.getAnswer().getClass());
		if (maxSize > 0) {
			msg.setMaxSize(maxSize);
		}
		else if (maxSize == 0) {
			msg.setMaxSize(DEFAULT_MAX_SIZE);
		}
	}

	public static void setMaxSize(NettyRequestMessage msg) {
		IBroadcastMessage<?,?,?,?> broadcastMessage = msg.getMsg();

		if (MAX_SIZE_PROVIDER == null) {
			return;
		}

		Class<?> clazz = broadcastMessage.getClass();
		// Lookups for any discovery message use the interface, so the property must name the
		// interface.
		if (IInitialDiscoveryMessage.class.isAssignableFrom(clazz)) {
			// Several implementation exist, take the super-interface.
			clazz = IInitialDiscoveryMessage.class;
		}

		long maxSize = MAX_SIZE_PROVIDER.applyAsLong(clazz);
		if (maxSize > 0) {
			msg.setMaxSize(maxSize);
		}
		else if (maxSize == 0) {
			msg.setMaxSize(DEFAULT_MAX_SIZE);
		}		
	}

	/**
	 * Accepts "ClassA=S1,ClassB=S2" or a single bare size; an entry without "=" returns at once
	 * and applies that size to every class.
	 */
	protected static ToLongFunction<Class<?>> initMaxSizePropertyMap(String maxSizeProperty) throws ClassNotFoundException {
		String [] maxSizePerMessageArray = maxSizeProperty.split(",");


		if (maxSizePerMessageArray.length > 0) {
			TObjectLongMap<Class<?>> map = new TObjectLongHashMap<>();
			for (String maxSizePerMessage : maxSizePerMessageArray) {
				String [] classNameAndSize = maxSizePerMessage.split("=");

				// Case with only one element: default value for all.
				if (classNameAndSize.length == 1) {
					long global =  NativeMemoryAllocatorUtil.parseMemorySetting(classNameAndSize[0]);
					return (clazz) -> global;
				}
				// Regular case with single property for a specific class:
				else if (classNameAndSize.length == 2) {
					// A missing class throws ClassNotFoundException, which the static initializer
					// wraps, so class loading fails.
					Class<?> clazz = Class.forName(classNameAndSize[0]);
					map.put(clazz, NativeMemoryAllocatorUtil.parseMemorySetting(classNameAndSize[1]));
					
				}
				else {
					throw new IllegalArgumentException("Expected lenght of 2. " + Arrays.toString(classNameAndSize));
				}
			}

			// Matches the exact class only, so subclasses get 0 and hence the default.
			return (clazz) -> map.get(clazz);
		}
		else {
			throw new IllegalArgumentException("Invalid syntax for property " + NETTY_MAX_SIZE_PROPERTY);
		}

	}
}
