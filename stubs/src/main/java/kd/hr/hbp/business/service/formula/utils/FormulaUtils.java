/*
 * Stand-in for the formula engine's helpers: the data helpers of the entities whose metadata file
 * names the formula template as "parent".
 */
package kd.hr.hbp.business.service.formula.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FormulaUtils {
    private static final String FORMULA_TPL = "hbp_formulatpl";

    private FormulaUtils() {
    }

    public static List<HRBaseServiceHelper> getFormulaTplAllChildMetaServiceHelper() {
        List<HRBaseServiceHelper> helpers = new ArrayList<>();
        try {
            for (URL dir : Collections.list(FormulaUtils.class.getClassLoader().getResources("metadata"))) {
                File[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    String name = file.getName().replaceFirst("\\.json$", "");
                    if (FORMULA_TPL.equals(JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getString("parent"))) {
                        helpers.add(new HRBaseServiceHelper(name));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return helpers;
    }
}
