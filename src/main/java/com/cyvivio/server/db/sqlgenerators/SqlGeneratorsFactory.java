/*
 * Keeps one shared registry that maps each DisEntity subclass to the SqlGenerator that writes SQL
 * for it. The private constructor creates every generator and stores it under the class returned
 * by its own getEntityType. Callers reach the single instance through getInstance, then call
 * getGenerator with an entity class to get a generator typed for that class. The map is written
 * only during construction and is read-only afterwards.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>SqlGeneratorsFactory</code>: A registry with access to all SQL
 * generators by entity type.
 */
public class SqlGeneratorsFactory
{
    /**
     * The JVM initializes this nested class only when getInstance first touches it, so the factory
     * is created lazily, exactly once, and without explicit locking.
     */
    private static class InstanceHolder
    {
        static SqlGeneratorsFactory sqlGeneratorsFactory = new SqlGeneratorsFactory();
    }


    /**
     * Keys are exact Class objects, so a lookup with a subclass of a registered entity type finds
     * nothing.
     */
    private Map<Class<? extends DisEntity>, SqlGenerator<? extends DisEntity>> sqlGeneratorMap = new HashMap<Class<? extends DisEntity>, SqlGenerator<? extends DisEntity>>();


    private SqlGeneratorsFactory()
    {
        // register all SQL Generator
        SqlGenerator<? extends DisEntity> entity = new DomainControllerSqlGenerator();
        // Each generator reports its own key through getEntityType. If two generators report the
        // same class, the later put replaces the earlier one, so the order of these registrations
        // matters.
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new AliasSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new GuiConfigSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new HostSqlGenerators();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new InstallationFileSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new MfInstallationFileSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new NonUncStorageSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new OtherMappingSrcSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new RepairVersionLogSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new SettingSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new SiteSqlGenerators();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new TagSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new TransferSessionSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity =  new UncStorageSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new UserLogDetailsSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new UserLogSqlGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new UserSqlGenerators();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new VersionInfoSqlGenerators();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new ManualFixSqlGenerators();
        sqlGeneratorMap.put(entity.getEntityType(), entity);
        entity = new VersionInRepositoryGenerator();
        sqlGeneratorMap.put(entity.getEntityType(), entity);

    }


    /**
     * The instance is fully built before it is returned, because class initialization finishes
     * before the field can be read.
     */
    public static SqlGeneratorsFactory getInstance()
    {
        return InstanceHolder.sqlGeneratorsFactory;
    }


    /**
     * The unchecked cast holds because every entry was stored under its generator's own entity
     * type, so the value found for cl produces SQL for T.
     */
    @SuppressWarnings("unchecked")
    public <T extends DisEntity> SqlGenerator<T> getGenerator(Class<T> cl)
    {
        // Returns null for a class that was never registered. Generic casts are erased at run
        // time, so this line never throws.
        return (SqlGenerator<T>) sqlGeneratorMap.get(cl);
    }
}
