/*
 * Loads a JSON scenario from the classpath folder /scenario, runs it once through ScenarioRunner
 * in the constructor, and keeps the output map. The accessors read that single map: op gives one
 * entry of "operations", messages flattens that entry's "validation" list, and stored and column
 * read the rows under "stored" for one entity. The unchecked casts assume this shape, so output of
 * another shape fails with ClassCastException when read.
 */
package kd.hr.hrcs.opplugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.runner.ScenarioRunner;

/** Runs a scenario of src/test/resources/scenario and reads the runner's output. */
@SuppressWarnings("unchecked")
public final class OpScenario {
    /**
     * The output of the one run. Every accessor reads it, and nothing runs the scenario again.
     */
    private final Map<String, Object> out;

    public OpScenario(String name) throws Exception {
        // The bytes are decoded as UTF-8 so the Chinese messages in the scenario keep their text.
        // A missing file makes getResource return null, and the toURI call then throws.
        out = ScenarioRunner.run(new String(Files.readAllBytes(Paths.get(OpScenario.class.getResource("/scenario/" + name).toURI())),
            StandardCharsets.UTF_8));
    }

    /**
     * index is the zero-based position of the operation in the scenario's list.
     */
    public Map<String, Object> op(int index) {
        return ((List<Map<String, Object>>) out.get("operations")).get(index);
    }

    /** "row:message" of each validator message. */
    public List<String> messages(int index) {
        // A message "x" on row 0 becomes "0:x". The order is the order of the runner's list.
        return ((List<Map<String, Object>>) op(index).get("validation")).stream().map(m -> m.get("row") + ":" + m.get("message"))
            .collect(Collectors.toList());
    }

    /**
     * Returns null for an entity with no stored rows in the output, in which case column throws a
     * NullPointerException.
     */
    public List<Map<String, Object>> stored(String entity) {
        return ((Map<String, List<Map<String, Object>>>) out.get("stored")).get(entity);
    }

    /**
     * Gives one value per stored row, in stored order, with null where a row lacks the field.
     */
    public List<Object> column(String entity, String field) {
        return stored(entity).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }
}
