/*
 * Builds each scenario inline. DATA holds the user, the entity metadata, two dimensions (ORG
 * enabled, OFF disabled), control 70 with preset row 71, and dynamic-form control 80, and it opens
 * the operations array. save joins the given operations, closes the JSON, turns single quotes into
 * double ones and runs it. For each operation it returns the messages joined by "|" when there are
 * any, or else the entityCtrlModels variable the operation left. The tests check each broken
 * rule's message and the before/after change records.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.ScenarioRunner;

public class EntityControlSaveValidatorTest {
    /**
     * Single quotes keep the Java string readable. save turns every one of them into a double
     * quote, so no value here may hold an apostrophe.
     */
    static final String DATA = "{'user': 1, 'data': {'bos_entityobject': [{'id': 'hrpi_person', 'number': 'hrpi_person', 'modeltype': 'BaseFormModel'},"
        + " {'id': 'dyn1', 'number': 'dyn1', 'modeltype': 'DynamicFormModel'}, {'id': 'dyn2', 'number': 'dyn2', 'modeltype': 'VirtualEntityModel'},"
        + " {'id': 'nometa', 'number': 'nometa', 'modeltype': 'BaseFormModel'}],"
        + " 'hrcs_dimension': [{'id': 60, 'number': 'ORG', 'name': '组织', 'enable': '1'}, {'id': 61, 'number': 'OFF', 'name': '停用', 'enable': '0'}],"
        + " 'hrcs_entityctrl': [{'id': 70, 'entitytype': 'hrpi_person', 'entryentity': [{'id': 71, 'dimension': 60, 'propkey': 'adminorg',"
        + " 'authrange': '1', 'ismust': true, 'issyspreset': true}]}],"
        + " 'hrcs_dynaformctrl': [{'id': 80, 'entitytype': 'dyn1', 'entryentity': [{'propkey': 'vfield'}]}]}, 'operations': [";

    /** Per save: its messages, or else the change records it left. */
    @SuppressWarnings("unchecked")
    static List<String> save(String... saves) {
        String ops = String.join(",", saves);
        List<Map<String, Object>> out = (List<Map<String, Object>>) ScenarioRunner.run((DATA + ops + "]}").replace('\'', '"')).get("operations");
        // Without messages, the result is the entityCtrlModels variable, which is null for an
        // operation that set none.
        return out.stream().map(op -> ((List<Map<String, Object>>) op.get("validation")).isEmpty()
            ? ((Map<String, String>) op.get("variables")).get("entityCtrlModels")
            : ((List<Map<String, Object>>) op.get("validation")).stream().map(m -> (String) m.get("message")).collect(Collectors.joining("|")))
            .collect(Collectors.toList());
    }

    /**
     * option and rows are inserted as the inner text of their JSON object and array.
     */
    static String op(String option, String rows) {
        return "{'entity': 'hrcs_entityctrl', 'key': 'save', 'option': {" + option + "}, 'rows': [" + rows + "]}";
    }

    static String row(String head, String... entries) {
        return "{" + head + ", 'entryentity': [" + String.join(",", entries) + "]}";
    }

    /**
     * The dimension is always 60, the enabled ORG dimension.
     */
    static String entry(String propKey, String authRange) {
        return "{'dimension': 60, 'propkey': '" + propKey + "', 'authrange': '" + authRange + "'}";
    }

    @Test
    public void saveReportsEachRuleBroken() {
        // The parts split by saved row: control 70 with both its field errors in one message, then
        // the nometa entity, then the dyn2 virtual entity.
        assertEquals("【hrpi_person】字段bogus不存在。“age”字段的控权范围应设置为“基础资料选择范围”。|不存在业务对象.编码=?的业务对象。"
            + "|请在“虚字段数据控权配置”中维护相关数据，以配置属性。", save(op("", row("'id': 70", "{'id': 71}", "{}", entry("bogus", "1"), entry("age", "1"))
                + "," + row("'entitytype': 'nometa'", entry("x", "1")) + "," + row("'entitytype': 'dyn2'", entry("x", "1")))).get(0));
        // With importtype new, adminorg and school each appear twice, and dimension 61 (OFF) is
        // refused as disabled.
        assertEquals("【hrpi_person】存在重复的业务对象字段“adminorg”，请检查。维度编码“OFF”已禁用，不允许导入。存在重复的业务对象字段“school”，请检查。",
            save(op("'importtype': 'new'", row("'id': 70", "{'id': 71}", entry("school", "1"),
                "{'dimension': 61, 'propkey': 'school', 'authrange': '1'}"))).get(0));
        // Row 70 sent without entry 71 drops the preset row, and that save is refused.
        assertEquals("预置数据无法删除。", save(op("", row("'id': 70", entry("number", "1")))).get(0));
    }

    @Test
    public void validSaveLeavesABeforeAfterRecordAndAnUnchangedOneNone() {
        // The first save changes control 70 and adds dyn1. The second sends control 70 with no
        // entry list.
        List<String> results = save(op("", row("'id': 70", "{'id': 71}", entry("school", "1"), entry("age", "2"))
            + "," + row("'entitytype': 'dyn1'", entry("vfield", "2"))), op("", "{'id': 70}"));
        // Preset row 71 keeps must true and shows in both the before and after lists.
        String adminorg = "{\"authRange\":\"1\",\"dimensionName\":\"组织\",\"must\":true,\"propKey\":\"adminorg\"}";
        // hrpi_person, which had stored rows, gets logType 4015. dyn1, with empty before rows,
        // gets 4010. The new rows have must false because entry sets no ismust.
        assertEquals("[{\"afterEntryRows\":[" + adminorg + ",{\"authRange\":\"1\",\"dimensionName\":\"组织\",\"must\":false,\"propKey\":\"school\"},"
            + "{\"authRange\":\"2\",\"dimensionName\":\"组织\",\"must\":false,\"propKey\":\"age\"}],\"beforeEntryRows\":[" + adminorg
            + "],\"entity\":\"hrpi_person\",\"logType\":4015},{\"afterEntryRows\":[{\"authRange\":\"2\",\"dimensionName\":\"组织\",\"must\":false,"
            + "\"propKey\":\"vfield\"}],\"beforeEntryRows\":[],\"entity\":\"dyn1\",\"logType\":4010}]", results.get(0));
        // An unchanged save leaves an empty change list.
        assertEquals("[]", results.get(1));
    }
}
