/*
 * Builds a greenDAO schema with two linked entities and writes the generated Java sources into the
 * app module. main creates the schema and turns on keep sections, which keep hand-written code in
 * generated classes across regenerations. It also turns on active entities, so generated objects
 * can update and delete themselves. It then calls addData and generates all classes. addData
 * defines User and MykiCard, each with an autoincrement id, and links them by a userId column in a
 * to-many relation named mykis.
 */
package com.veldezo.mykireader.generator;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;

public class MykiPlusDaoGenerator {

    public static void main(String[] args) throws Exception {
        // The first argument is the schema version recorded in the generated code; the second is
        // the package the generated entity and DAO classes go into.
        Schema schema = new Schema(1020, "com.veldezo.mykireader.gen");
        schema.enableKeepSectionsByDefault();
        schema.enableActiveEntitiesByDefault();
        addData(schema);
        // The output path is relative to the process working directory, so the generator must run
        // from the directory that contains the mykireader module.
        new DaoGenerator().generateAll(schema, "mykireader/src/main/java/");

    }

    private static void addData(Schema schema) {
        Entity user = schema.addEntity("User");
        user.addIdProperty().autoincrement().primaryKey();
        user.addStringProperty("username").notNull();
        user.addStringProperty("password").notNull();
        user.implementsSerializable();

        Entity myki = schema.addEntity("MykiCard");
        myki.addIdProperty().autoincrement().primaryKey();
        myki.addStringProperty("mykiId").notNull();
        myki.addStringProperty("title").notNull();
        myki.addStringProperty("nfcId");
        // No notNull here, so widgetId can be null, and addNewMyki in MykiUpdateService stores
        // null in it.
        myki.addIntProperty("widgetId");
        myki.addStringProperty("accountHolder").notNull();
        myki.addStringProperty("balance").notNull();
        myki.addStringProperty("type").notNull();
        myki.addStringProperty("status").notNull();
        myki.addStringProperty("expiry").notNull();
        myki.addStringProperty("inProgress").notNull();
        myki.addStringProperty("pass").notNull();
        myki.addStringProperty("lastTransactionDate").notNull();
        myki.addStringProperty("passNotYetActive").notNull();
        myki.addBooleanProperty("isHidden").notNull();
        myki.addBooleanProperty("isFavourite").notNull();

        myki.addBooleanProperty("notifyOnLowBalance").notNull();
        myki.addBooleanProperty("notifyOnPassExpiry").notNull();
        myki.addBooleanProperty("notifyOnCardExpiry").notNull();
        myki.addIntProperty("lowBalanceThreshold").notNull();
        myki.addIntProperty("passExpiryThreshold").notNull();
        // The three notification dates are nullable columns.
        myki.addDateProperty("lastBalanceNotification");
        myki.addDateProperty("lastPassExpiryNotification");
        myki.addDateProperty("lastCardNotification");

        myki.implementsSerializable();

        // userId is a plain nullable long column that serves as the foreign key for the relation
        // below.
        Property userId = myki.addLongProperty("userId").getProperty();

        // The relation gives User a mykis list and MykiCardDao a _queryUser_Mykis(userId) query,
        // which MykiUpdateService uses.
        user.addToMany(myki, userId).setName("mykis");
    }
}
