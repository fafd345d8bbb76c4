/*
 * A JUnit runner that keeps Robolectric's sandbox but makes it load three javax.microedition
 * packages itself. It rebuilds the default instrumentation configuration field by field into an
 * anonymous subclass whose shouldAcquire also claims names under midlet, lcdui and media, and
 * otherwise falls back to the default rule.
 */
package app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads javax.* into its sandbox; the app's own javax.microedition classes must
 * load there, as they do from the app on Android, or they see another copy of x.X.
 */
public class SandboxRunner extends RobolectricTestRunner {
    public SandboxRunner(Class<?> c) throws InitializationError {
        super(c);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Seeding the Builder from the default configuration carries every default list over
        // unchanged.
        InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
                b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire,
                b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
                b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // Only these three prefixes are added; any other javax name keeps the default
                // decision.
                return name.startsWith("javax.microedition.midlet.")
                        || name.startsWith("javax.microedition.lcdui.")
                        || name.startsWith("javax.microedition.media.")
                        || super.shouldAcquire(name);
            }
        };
    }
}
