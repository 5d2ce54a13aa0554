/*
 * Tests the source model and integration base data edit forms, opened alone or through openChild
 * under their list forms. Choosing a data center or data source, an application type and a model
 * source fills the model combo and fields. The base data form needs name and entity before it
 * saves.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SourceModelAndBasedataEditTest {

    @Test
    void diSourceModelOffersTheModelsOfTheChosenApplication() {
        Launcher l = Launcher.open("di_isngmodel", null).play("set:datacenter=demo", "set:apptype=1");
        // The combo offers each model as number:name, for both value and caption.
        assertTrue(l.shown().contains("combo: modelselected = [CM01:演示合并体系=CM01:演示合并体系]"), l.shown().toString());
    }

    @Test
    void integrationBasedataNeedsNumberNameAndEntity() {
        // Only the number is filled, so save is refused with a tip naming both missing fields.
        Launcher l = Launcher.openChild("bcm_isbaseentlist_list", "bcm_isbaseentlist", null, Collections.singletonMap("scheme", 300044L))
                .play("set:number=0004", "op:save");
        assertTrue(l.messages().contains("tip: 请填写“名称”、“实体标识”。"), l.shown().toString());
        l.play("set:name=银行", "set:entitynumber=bd_bank", "op:save");
        assertTrue(QueryServiceHelper.exists("bcm_isbaseentlist", new QFilter[]{new QFilter("number", "=", "0004"),
                new QFilter("scheme", "=", 300044L)}));
    }

    @Test
    void newLocalSourceModelIsSavedWithTheModelsName() {
        // Resets first because this test saves a new source model into the shared data.
        kd.bos.db.StandInDatabase.reset();
        Launcher.openChild("bcm_isngmodellist", "bcm_isngmodel", null, Collections.singletonMap("modelId", 1L))
                .play("set:datasource=demo", "set:apptype=1", "set:modelsource=1", "set:connecttag=local-new", "set:name=本环境体系二", "op:save");
        // The stored modelsourcename is the chosen model's name, not the typed name 本环境体系二.
        assertTrue("演示合并体系".equals(QueryServiceHelper.queryOne("bcm_isngmodel", "modelsourcename",
                new QFilter[]{new QFilter("connecttag", "=", "local-new")}).getString("modelsourcename")));
    }

    @Test
    void pickingALocalSourceModelFillsItsNumberNameAndConnectTag() {
        Launcher l = Launcher.openChild("bcm_isngmodellist", "bcm_isngmodel", null, Collections.singletonMap("modelId", 1L))
                .play("set:datasource=demo", "set:apptype=1", "set:modelsource=1");
        // Picking local model source 1 fills connecttag with the model number CM01 and name with
        // its name.
        assertTrue("CM01".equals(l.view().getModel().getValue("connecttag")) && "演示合并体系".equals(l.view().getModel().getValue("name")),
                l.shown().toString());
    }
}
