/*
 * Java code helpers of the function configuration: the imports a data type needs, and a compile
 * check of a function body with the JDK's own compiler.
 */
package kd.hr.hrcs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public final class CodeUtils {
    private static final String CHECK_CLASS = "FunctionCodeCheck";

    private CodeUtils() {
    }

    /** The import a function's data type needs (BigDecimal, Date/DateTime); empty for java.lang types. */
    public static Optional<String> getImportCodeByClassType(String classType) {
        if ("BigDecimal".equalsIgnoreCase(classType)) {
            return Optional.of("java.math.BigDecimal");
        }
        if ("Date".equalsIgnoreCase(classType) || "DateTime".equalsIgnoreCase(classType)) {
            return Optional.of("java.util.Date");
        }
        return Optional.empty();
    }

    /**
     * Compiles the function body as a member of a class extending templateClass, with the imports
     * given ("a.b.C" or "import a.b.C;"). Throws KDBizException with the compiler's messages, with
     * error code CLASS_FIND_IN_IMPORT where the only errors are imported classes not found.
     */
    public static void checkJavaFunctionCode(Class<?> templateClass, String funcCode, Set<String> importCodes) {
        StringBuilder source = new StringBuilder("package kd.hr.hrcs.function.check;\n");
        List<String> imports = new ArrayList<>();
        for (String importCode : importCodes) {
            String name = importCode.trim().replaceFirst("^import\\s+", "").replaceFirst("\\s*;$", "");
            imports.add(name);
            source.append("import ").append(name).append(";\n");
        }
        source.append("public class ").append(CHECK_CLASS).append(" extends ").append(templateClass.getName())
                .append(" {\n").append(funcCode).append("\n}\n");
        String code = source.toString();

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + CHECK_CLASS + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
        StandardJavaFileManager standard = compiler.getStandardFileManager(null, Locale.ROOT, StandardCharsets.UTF_8);
        ForwardingJavaFileManager<StandardJavaFileManager> fileManager = new ForwardingJavaFileManager<StandardJavaFileManager>(standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
                // classes are not kept: only the check counts
                return new SimpleJavaFileObject(URI.create("mem:///" + className + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return new ByteArrayOutputStream();
                    }
                };
            }
        };
        // the class loaders that loaded the template class as well: under a launcher such as mvn exec:java,
        // java.class.path names the launcher, not the program's libraries
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path")).append(File.pathSeparator)
                .append(pathOf(templateClass.getProtectionDomain().getCodeSource().getLocation()));
        for (ClassLoader loader = templateClass.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    classPath.append(File.pathSeparator).append(pathOf(url));
                }
            }
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        if (compiler.getTask(null, fileManager, diagnostics, Arrays.asList("-classpath", classPath.toString(), "-proc:none"), null,
                Collections.singletonList(file)).call()) {
            return;
        }
        List<Diagnostic<? extends JavaFileObject>> errors = diagnostics.getDiagnostics().stream()
                .filter(d -> d.getKind() == Diagnostic.Kind.ERROR).collect(Collectors.toList());
        // errors on import lines (line 1 is the package) name the imported classes not found
        Set<String> missing = new HashSet<>();
        errors.stream().filter(d -> isImportLine(d, imports)).forEach(d -> {
            String name = imports.get((int) d.getLineNumber() - 2);
            missing.add(name.substring(name.lastIndexOf('.') + 1));
        });
        boolean onlyImports = errors.stream().allMatch(d -> isImportLine(d, imports)
                || d.getStartPosition() >= 0 && missing.contains(code.substring((int) d.getStartPosition(), (int) d.getEndPosition())));
        String message = errors.stream().map(d -> d.getMessage(Locale.getDefault())).collect(Collectors.joining("\n"));
        if (onlyImports && !missing.isEmpty()) {
            throw new KDBizException(new ErrorCode("CLASS_FIND_IN_IMPORT", message));
        }
        throw new KDBizException(message);
    }

    private static boolean isImportLine(Diagnostic<?> diagnostic, List<String> imports) {
        return diagnostic.getLineNumber() >= 2 && diagnostic.getLineNumber() <= imports.size() + 1;
    }

    private static String pathOf(URL url) {
        try {
            return Paths.get(url.toURI()).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
