// The host's part: a Robolectric runner that gives the app Android's direct byte buffers, which
// (unlike a JVM's) have a backing array; the in-session display buffer relies on that.
package stubs;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Runs a test like {@link RobolectricTestRunner}, with ByteBuffer.allocateDirect giving an
 * array-backed buffer in the instrumented code, as it does on Android.
 */
public class RubatoHostRunner extends RobolectricTestRunner {

    public RubatoHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        final List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new DirectBufferInterceptor());
        return interceptors;
    }

    /**
     * Robolectric makes this anew in the sandbox by its class name, so it has a public no-argument
     * constructor.
     */
    public static class DirectBufferInterceptor extends Interceptor {

        public DirectBufferInterceptor() {
            super(new MethodRef(ByteBuffer.class, "allocateDirect"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            return new Function<Object, Object>() {
                @Override
                public Object call(Class<?> theClass, Object value, Object[] params) {
                    // A heap buffer: isDirect() is false here, unlike Android's direct buffer.
                    return ByteBuffer.allocate((Integer) params[0]);
                }
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(ByteBuffer.class, "allocate", type);
        }
    }
}
