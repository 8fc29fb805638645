package kd.hr.hrcs.opplugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.runner.ScenarioRunner;

/** Runs a scenario of src/test/resources/scenario through the runner and reads its output. */
public final class OpScenario {
    private final Map<String, Object> out;

    public OpScenario(String name) throws Exception {
        out = ScenarioRunner.run(new String(Files.readAllBytes(Paths.get(OpScenario.class.getResource("/scenario/" + name).toURI())),
            StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> op(int index) {
        return ((List<Map<String, Object>>) out.get("operations")).get(index);
    }

    /** "row:message" of each validator message of the operation. */
    @SuppressWarnings("unchecked")
    public List<String> messages(int index) {
        return ((List<Map<String, Object>>) op(index).get("validation")).stream().map(m -> m.get("row") + ":" + m.get("message"))
            .collect(Collectors.toList());
    }

    /** The stored rows of the entity, each as its field → value map. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> stored(String entity) {
        return ((Map<String, List<Map<String, Object>>>) out.get("stored")).get(entity);
    }

    /** One field of each stored row of the entity. */
    public List<Object> column(String entity, String field) {
        return stored(entity).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }
}
