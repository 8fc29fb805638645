/*
 * Tests for role assignment and cancellation from both the role-member page and the user-role
 * page, and for saving permission files. Each call runs as user 1 over the fixed DATA. 'show'
 * names the entity whose stored rows come back under "stored". In the seed, file 5 belongs to user
 * 1 and has no group. File 6 belongs to user 2 and sits in group 30 through member 50. Relation 40
 * links file 6 to role 21.
 */
package kd.hr.hrcs.opplugin.web.perm;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import kd.bos.runner.ScenarioRunner;

public class PermAssignOpTest {
    static final String DATA = "'data': {'bos_user': [{'id': 1, 'name': 'Zhang'}, {'id': 2, 'name': 'Li'}],"
        + " 'hrcs_role': [{'id': 20}, {'id': 21}, {'id': 22}], 'hrcs_permfilegrp': [{'id': 30}, {'id': 31}],"
        + " 'hrcs_permfile': [{'id': 5, 'user': 1}, {'id': 6, 'user': 2, 'permfilegrp': 30, 'permfilegrpmember': 50}],"
        + " 'hrcs_permfilegrpmember': [{'id': 50, 'permfile': 6, 'permfilegrp': 30}],"
        + " 'hrcs_userrolerelat': [{'id': 40, 'permfile': 6, 'role': 21}]}";

    static Map<String, Object> run(String operations, String show) {
        // Operations in one call run in order against a store seeded from DATA.
        return ScenarioRunner.run(("{'user': 1, " + DATA + ", 'operations': [" + operations + "], 'show': ['" + show + "']}").replace('\'', '"'));
    }

    /** The stored rows of the entity, each as the values of those fields joined by ":". */
    @SuppressWarnings("unchecked")
    static List<String> rows(Map<String, Object> out, String entity, String... fields) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) out.get("stored")).get(entity);
        // A field that a row lacks shows as "null", because String.valueOf is applied to the
        // missing value.
        return rows.stream().map(row -> Stream.of(fields).map(f -> String.valueOf(row.get(f))).collect(Collectors.joining(":")))
            .collect(Collectors.toList());
    }

    /**
     * The operation carries no rows, so all of its input goes in the option map.
     */
    static String op(String entity, String key, String option) {
        return "{'entity': '" + entity + "', 'key': '" + key + "', 'option': {" + option + "}}";
    }

    @Test
    public void assignStoresOneRelationPerParameterAndSaveDetailRewritesTheRelation() {
        String params = "'roleUserAssignParams': [{'permFileId': 5, 'roleId': 20}, {'permFileId': 6, 'roleId': 20}]";
        // Both pages store one relation for each parameter and do not merge duplicates. The two
        // parameters therefore give four new rows after relation 40, with 5:20 and 6:20 each
        // appearing twice.
        assertEquals("[6:21, 5:20, 6:20, 5:20, 6:20]", rows(run(op("hrcs_rolemember", "assign", params) + ","
            + op("hrcs_userrole", "assign", params), "hrcs_userrolerelat"), "hrcs_userrolerelat", "permfile", "role").toString());
        // savedetail with relateId 40 rewrites that same relation to file 5 and role 22. The given
        // end date is stored with a midnight time.
        Map<String, Object> out = run(op("hrcs_userrole", "savedetail",
            "'roleUserAssignParams': [{'permFileId': 5, 'roleId': 22, 'relateId': 40, 'validEnd': '2027-06-30'}]"), "hrcs_userrolerelat");
        assertEquals("[40:5:22:2027-06-30 00:00:00]", rows(out, "hrcs_userrolerelat", "id", "permfile", "role", "validend").toString());
    }

    @Test
    public void cancelRemovesRelationsAndLogsEachOnlyWhenSomethingWasRemoved() {
        // The assign creates relation 51 for file 5 and role 20. The role-member cancel then
        // removes 40 and 51 and logs each with its page source. The user-role cancel finds nothing
        // left, so it adds no log.
        Map<String, Object> out = run(op("hrcs_rolemember", "assign", "'roleUserAssignParams': [{'permFileId': 5, 'roleId': 20}]") + ","
            + op("hrcs_rolemember", "cancel", "'toCancelRelatIds': [40, 51], 'pageSource': 'rolemember'") + ","
            + op("hrcs_userrole", "cancel", "'toCancelRelatIds': [40, 51]"), "hrcs_roleassignlog");
        assertEquals("[40:6:21:rolemember, 51:5:20:rolemember]", rows(out, "hrcs_roleassignlog", "relat", "permfile", "role", "pagesource").toString());
        out = run(op("hrcs_userrole", "assign", "'roleUserAssignParams': [{'permFileId': 5, 'roleId': 20}]") + ","
            + op("hrcs_userrole", "cancel", "'toCancelRelatIds': [51]"), "hrcs_roleassignlog");
        // With no pageSource the log stores an empty string, not a missing value, so the line ends
        // with ":" instead of "null".
        assertEquals("[51:5:20:]", rows(out, "hrcs_roleassignlog", "relat", "permfile", "role", "pagesource").toString());
    }

    @Test
    public void permFileSaveKeepsGroupMembersInStepAndRefusesASecondFileOfAUser() {
        // Rows 0 and 1 move files into groups. Row 2 is a second file for user 1, and row 3 has no
        // user.
        Map<String, Object> out = run("{'entity': 'hrcs_permfile', 'key': 'save', 'rows': [{'id': 5, 'permfilegrp': 30},"
            + " {'id': 6, 'permfilegrp': 31}, {'user': 1}, {'number': 'no user'}]}", "hrcs_permfilegrpmember");
        // Member 50 keeps its id and follows file 6 to group 31, while file 5 gets new member 51
        // in group 30.
        assertEquals("[50:6:31, 51:5:30]", rows(out, "hrcs_permfilegrpmember", "id", "permfile", "permfilegrp").toString());
        @SuppressWarnings("unchecked")
        Object messages = ((Map<String, Object>) ((List<Object>) out.get("operations")).get(0)).get("validation");
        assertEquals("[{\"row\":2,\"level\":\"Error\",\"message\":\"用户“Zhang”已有人员权限档案。\"},"
            + "{\"row\":3,\"level\":\"Error\",\"message\":\"请填写用户。\"}]", messages.toString());
        // Clearing file 6's group deletes its member row. File 5 has no group in the seed, so no
        // member rows remain.
        out = run("{'entity': 'hrcs_permfile', 'key': 'save', 'rows': [{'id': 6, 'permfilegrp': null}]}", "hrcs_permfilegrpmember");
        assertEquals("[]", rows(out, "hrcs_permfilegrpmember", "id").toString());
    }
}
