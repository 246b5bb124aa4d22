/*
 * Hooks a persistence library's internals so that executed queries, entity and collection actions
 * and batched statements become per-thread statement records, and so that related objects share
 * one identity. getQueryMethods and getTrackedMethods list the bytecode methods to intercept, each
 * with a handler name and the argument positions to pass on. The record* callbacks write into the
 * current thread's context: its statement slot, identity map, call records, batch flag and flush
 * flags. The library's private fields and methods are reached by reflection through
 * ReflectionCache, which looks each one up lazily on first use. Most lookups first use one class
 * loader and, on IllegalArgumentException, try again with the application class loader.
 */
package com.torrenex.agent.base.hibernate.tracking;

import com.torrenex.agent.base.api.probe.model.AdviceHandler;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.snapshot.ObjectIdentity;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.reflect.MemberAccessBase;
import com.torrenex.agent.base.reflect.FieldRef;
import com.torrenex.agent.base.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class HibernateInstrumentation extends ProbeBase {
  /**
   * Holds reflection handles for the library's action, event, loader and query types, obtained
   * through getCache. Every member starts at an UNRESOLVED sentinel and is filled on first use.
   * HibernateInstrumentation.resolveFields fills the action and event members in one pass, while
   * the getters below each resolve their own member.
   */
  public static class ReflectionCache extends MemberAccessBase {
    /**
     * Base classes filled by resolveFields; resolveName uses them for isInstance checks and class
     * loader comparison, and treats null as not found.
     */
    Class collectionActionClass = UNRESOLVED_CLASS;
    Class entityActionClass = UNRESOLVED_CLASS;
    /**
     * collectionField comes from the CollectionAction base; collectionUpdateField and
     * collectionRecreateField come from the two subclasses and are read by trackQuery only when
     * collectionField is null.
     */
    Field collectionRoleField = UNRESOLVED_FIELD;
    Field collectionField = UNRESOLVED_FIELD;
    Field collectionUpdateField = UNRESOLVED_FIELD;
    Field collectionRecreateField = UNRESOLVED_FIELD;
    Field entityNameField = UNRESOLVED_FIELD;
    /**
     * trackQuery reads instanceField to link non-collection statements by entity instance;
     * entityNameField names entity actions and also acts as the resolveFields guard.
     */
    Field instanceField = UNRESOLVED_FIELD;
    Field entityField = UNRESOLVED_FIELD;
    /**
     * Unlike the members above, these three are resolved by their own getters, not by
     * resolveFields.
     */
    Method getQueryStringMethod = UNRESOLVED_METHOD;
    Field entityNameLoaderField = UNRESOLVED_FIELD;
    Method getEntityMethod = UNRESOLVED_METHOD;
    
    /**
     * Formats criteria objects for resolveEntityName; it is created eagerly, unlike the reflective
     * members.
     */
    CriteriaFormatter queryCache = new CriteriaFormatter();

    /**
     * Reads the loader's entityName field from argValue. The field is looked up only while the
     * sentinel is in place: first on AbstractEntityLoader and, when that gives no field, on
     * EntityLoader.
     */
    public String getEntityName(boolean useApplicationClassLoader, Object argValue) {
      if (entityNameLoaderField == UNRESOLVED_FIELD) {
        FieldRef entityNameLoaderFieldRef = ReflectionHelper.findFieldOf(ReflectionHelper.findClassFromObject(argValue, "org.hibernate.loader.entity.AbstractEntityLoader"), "entityName");
        if (entityNameLoaderFieldRef.field == null) {
          entityNameLoaderFieldRef = ReflectionHelper.findFieldOf(ReflectionHelper.findClassFromObject(argValue, "org.hibernate.loader.entity.EntityLoader"), "entityName");
        }
        entityNameLoaderField = entityNameLoaderFieldRef.field;
      }

      // The flag selects the class loader readField uses; EntityNameResolver.resolveEntityId calls
      // this with false first and repeats with true if IllegalArgumentException escapes.
      return (String) readField(useApplicationClassLoader, entityNameLoaderField, argValue);
    }

    public Object getEntity(boolean useApplicationClassLoader, Object argValue) {
      // The lookup uses argValue's runtime class; resolveMethod receives the current handle and
      // its result is stored back, so the field carries the handle between calls.
      getEntityMethod= resolveMethod(getEntityMethod, argValue.getClass(), "getEntity");
      return invoke(useApplicationClassLoader, getEntityMethod, argValue);
    }

    public String getQueryString(boolean useApplicationClassLoader, Object argValue) {
      // Here the method is looked up on the org.hibernate.Query type as found from argValue, not
      // on argValue's own class; trackAction uses the result as statement text.
      getQueryStringMethod = resolveMethod(getQueryStringMethod, ReflectionHelper.findClassFromObject(argValue, "org.hibernate.Query").type, "getQueryString");
      return (String) invoke(useApplicationClassLoader, getQueryStringMethod, argValue);
    }     
  }
  /**
   * Concrete resolver returned by the thread context's accessor(); newCache delegates to
   * createCache, so a subclass can supply a different ReflectionCache by overriding createCache
   * alone.
   */
  public static class ContextAccessor extends EntityNameResolver {
    protected ReflectionCache createCache() {
      return new ReflectionCache();
    }

    @Override
    protected Object newCache() {
      return createCache();
    }
  }
  
  /**
   * Front end for ReflectionCache lookups on an arbitrary object. Each method first uses the cache
   * obtained with false and then the one obtained with true. An IllegalArgumentException from the
   * second attempt is not caught and reaches the caller.
   */
  public static abstract class EntityNameResolver<H extends ReflectionCache> extends MemberAccessBase.AbstractQueryState<H> {
    /**
     * Renders a criteria object through the cache's CriteriaFormatter; recordCriteria then strips
     * a surrounding "CriteriaImpl(...)" from the result.
     */
    public String resolveEntityName(Object object) {
      try {
        return getCache(object, false).queryCache.format(false, object);
      } catch (IllegalArgumentException e) {
        //ignore we'll try again with the application class loader
      }
      return getCache(object, true).queryCache.format(true, object);
    }
    
    /**
     * Returns the entityName field read from a loader object (ReflectionCache.getEntityName);
     * recordBatchEntry uses it as the statement text.
     */
    public String resolveEntityId(Object object) {
      try {
        return getCache(object, false).getEntityName(false, object);
      } catch (IllegalArgumentException e) {
        //ignore we'll try again with the application class loader
      }
      return getCache(object, true).getEntityName(true, object);
    }
    
    /**
     * Returns the result of getEntity on the object; recordDetachedEntity passes the event here
     * and catches anything thrown.
     */
    public Object resolveEntity(Object object) {
      try {
        return getCache(object, false).getEntity(false, object);
      } catch (IllegalArgumentException e) {
        //ignore we'll try again with the application class loader
      }
      return getCache(object, true).getEntity(true, object);
    }
    
    /**
     * Returns the object's getQueryString result, which names statements created in trackAction.
     */
    public String resolveQueryString(Object object) {
      try {
        return getCache(object, false).getQueryString(false, object);
      } catch (IllegalArgumentException e) {
        //ignore we'll try again with the application class loader
      }
      return getCache(object, true).getQueryString(true, object);
    }    
  }
  
  
  /**
   * Dotted package prefix prepended to action class names in resolveFields; it is protected, so a
   * subclass can return a different prefix.
   */
  protected String actionPackage() {
    return "org.hibernate.action.";
  }

  /**
   * Fully qualified event class whose entity field trackEntity reads; resolveFields resolves it
   * relative to the inspected object.
   */
  protected String saveOrUpdateEventClass() {
    return "org.hibernate.event.SaveOrUpdateEvent";
  }

  /**
   * Method names shared by the interception tables below.
   */
  protected static final String executeMethod = "execute";
  protected static final String addToBatchMethod = "addToBatch";
  protected static final String doExecuteBatchMethod = "doExecuteBatch";
  protected static final String addActionMethod = "addAction";
  protected static final String addCollectionMethod = "addCollection";
  protected static final String entityIsMethod = "entityIs";
  protected static final String flushEverythingMethod = "flushEverythingToExecutions";
  protected static final String autoFlushMethod = "autoFlushIfRequired";
  protected static final String loadMethod = "load";
  protected static final String findMethod = "find";
  protected static final String iterateMethod = "iterate";
  protected static final String filterMethod = "filter";
  protected static final String cascadeMethod = "cascade";
  protected static final String onFlushEntityMethod = "onFlushEntity";

  /**
   * Internal class names in slash form, matching the form of the JVM descriptors in the
   * interception tables.
   */
  protected static final String batchingBatcherClassName = "org/hibernate/jdbc/BatchingBatcher";
  protected static final String actionQueueClassName = "org/hibernate/engine/ActionQueue";
  protected static final String persistenceContextClassName = "org/hibernate/engine/StatefulPersistenceContext";
  protected static final String collectionPackageName = "org/hibernate/collection/";
  protected static final String queryImplClassName = "org/hibernate/impl/QueryImpl";
  protected static final String criteriaImplClassName = "org/hibernate/impl/CriteriaImpl";
  protected static final String sqlQueryImplClassName = "org/hibernate/impl/SQLQueryImpl";
  protected static final String collectionFilterImplClassName = "org/hibernate/impl/CollectionFilterImpl";
  protected static final String sessionImplClassName = "org/hibernate/impl/SessionImpl";

  /**
   * Passes the probe context and start-disabled flag to ProbeBase; the contextImpl used throughout
   * this class is inherited from there.
   */
  public HibernateInstrumentation(ProbeContext contextImpl, boolean initiallyDisabled) {
    super(contextImpl, initiallyDisabled);
  }

  /**
   * Lists query-level entry points: the Query, Criteria, native SQL and collection-filter
   * implementations, the classic SessionImpl find, iterate and filter overloads, and
   * autoFlushIfRequired. Each entry pairs a class, method name and JVM descriptor with a handler
   * name. arguments selects parameter positions: find and iterate pass index 0, the String
   * parameter, while filter passes index 1 because its first parameter is the collection Object.
   */
  @Override
  public InterceptionMethod[] getQueryMethods() {
    return new InterceptionMethod[] {
        // Query
      // scroll
      new InterceptedClass(queryImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", InterceptedClass.NO_RETURN_VALUE).handler("query_0"),
      // list
      new InterceptedClass(queryImplClassName, "list", "()Ljava/util/List;", InterceptedClass.NO_RETURN_VALUE).handler("query_0"),
      // iterate
      new InterceptedClass(queryImplClassName, "iterate", "()Ljava/util/Iterator;", InterceptedClass.NO_RETURN_VALUE).handler("query_0"),
      // executeUpdate
      new InterceptedClass(queryImplClassName, "executeUpdate", "()I", InterceptedClass.NO_RETURN_VALUE).handler("query_0"),

        // QueryCriteria
      // scroll
      new InterceptedClass(criteriaImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", InterceptedClass.NO_RETURN_VALUE).handler("criteria"),
      // list
      new InterceptedClass(criteriaImplClassName, "list", "()Ljava/util/List;", InterceptedClass.NO_RETURN_VALUE).handler("criteria"),

        // QueryNativeSql
      // scroll
      new InterceptedClass(sqlQueryImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", InterceptedClass.NO_RETURN_VALUE).handler("query_1"),
      // list
      new InterceptedClass(sqlQueryImplClassName, "list", "()Ljava/util/List;", InterceptedClass.NO_RETURN_VALUE).handler("query_1"),
      // iterate
      new InterceptedClass(sqlQueryImplClassName, "iterate", "()Ljava/util/Iterator;", InterceptedClass.NO_RETURN_VALUE).handler("query_1"),
      // executeUpdate
      new InterceptedClass(sqlQueryImplClassName, "executeUpdate", "()I", InterceptedClass.NO_RETURN_VALUE).handler("query_1"),

      // QueryCollection
      // list
      new InterceptedClass(collectionFilterImplClassName, "list", "()Ljava/util/List;", InterceptedClass.NO_RETURN_VALUE).handler("query_3"),
      // iterate
      new InterceptedClass(collectionFilterImplClassName, "iterate", "()Ljava/util/Iterator;", InterceptedClass.NO_RETURN_VALUE).handler("query_3"),

      // QueryClassic
      // find
      new InterceptedClass(sessionImplClassName, findMethod, "(Ljava/lang/String;)Ljava/util/List;", InterceptedClass.NO_RETURN_VALUE).handler("classicQuery_0").arguments(new int[] {0}),
      new InterceptedClass(sessionImplClassName, findMethod, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/List;", InterceptedClass.NO_RETURN_VALUE).handler("classicQuery_0").arguments(new int[] {0}),
      new InterceptedClass(sessionImplClassName, findMethod, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/List;", InterceptedClass.NO_RETURN_VALUE).handler("classicQuery_0").arguments(new int[] {0}),
      // iterate
      new InterceptedClass(sessionImplClassName, iterateMethod, "(Ljava/lang/String;)Ljava/util/Iterator;", InterceptedClass.NO_RETURN_VALUE).handler("classicQuery_0").arguments(new int[] {0}),
      new InterceptedClass(sessionImplClassName, iterateMethod, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Iterator;", InterceptedClass.NO_RETURN_VALUE).handler("classicQuery_0").arguments(new int[] {0}),
      new InterceptedClass(sessionImplClassName, iterateMethod, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Iterator;", InterceptedClass.NO_RETURN_VALUE).handler("classicQuery_0").arguments(new int[] {0}),

      // QueryClassic
      new InterceptedClass(sessionImplClassName, filterMethod, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Collection;", InterceptedClass.NO_RETURN_VALUE).handler("classicQuery_3").arguments(new int[] {1}),
      new InterceptedClass(sessionImplClassName, filterMethod, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Collection;", InterceptedClass.NO_RETURN_VALUE).handler("classicQuery_3").arguments(new int[] {1}),
      new InterceptedClass(sessionImplClassName, filterMethod, "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Collection;", InterceptedClass.NO_RETURN_VALUE).handler("classicQuery_3").arguments(new int[] {1}),

      // autoFlush
      new InterceptedClass(sessionImplClassName, autoFlushMethod, "(Ljava/util/Set;)Z", 16640).handler("autoFlush"),
    };
  }

  /**
   * Lists entity-, collection- and flush-level points: cascade, the execute methods of the seven
   * action classes, the seven matching ActionQueue.addAction overloads, the flush listeners, the
   * saveOrUpdate helpers, batcher calls, addCollection, initializeEntity, entity loads and the
   * mutators of the persistent collection classes. Example of argument selection:
   * PersistentList.add(int, Object) passes index 1, the element rather than the position, and
   * PersistentMap.put passes both 0 and 1, the key and the value.
   */
  @Override
  public InterceptionMethod[] getTrackedMethods() {
    return new InterceptionMethod[] {
        // cascade
        new InterceptedClass("org/hibernate/engine/Cascade", cascadeMethod, "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", InterceptedClass.EXCEPTION_AS_EXIT).handler("cascade").arguments(new int[] {1}),

        // CollectionUpdateAction
        new InterceptedClass("org.hibernate.action.CollectionUpdateAction", executeMethod, "()V", 0).handler("execute"),

        // CollectionRemoveAction
        new InterceptedClass("org.hibernate.action.CollectionRemoveAction", executeMethod, "()V", 0).handler("execute"),

        // CollectionRecreateAction
        new InterceptedClass("org.hibernate.action.CollectionRecreateAction", executeMethod, "()V", 0).handler("execute"),

        // EntityUpdateAction (superclass is EntityAction)
        new InterceptedClass("org.hibernate.action.EntityUpdateAction", executeMethod, "()V", 0).handler("execute"),

        // EntityIdentityInsertAction (superclass is EntityAction)
        new InterceptedClass("org.hibernate.action.EntityIdentityInsertAction", executeMethod, "()V", 0).handler("execute"),

        // EntityDeleteAction (superclass is EntityAction)
        new InterceptedClass("org.hibernate.action.EntityDeleteAction", executeMethod, "()V", 0).handler("execute"),

        // EntityInsertAction (superclass is EntityAction)
        new InterceptedClass("org.hibernate.action.EntityInsertAction", executeMethod, "()V", 0).handler("execute"),

        // addAction
        new InterceptedClass(actionQueueClassName, addActionMethod, "(Lorg/hibernate/action/CollectionRecreateAction;)V", 6144).handler("addAction").arguments(new int[] {0}),
        new InterceptedClass(actionQueueClassName, addActionMethod, "(Lorg/hibernate/action/CollectionRemoveAction;)V", 6144).handler("addAction").arguments(new int[] {0}),
        new InterceptedClass(actionQueueClassName, addActionMethod, "(Lorg/hibernate/action/CollectionUpdateAction;)V", 6144).handler("addAction").arguments(new int[] {0}),
        new InterceptedClass(actionQueueClassName, addActionMethod, "(Lorg/hibernate/action/EntityDeleteAction;)V", 6144).handler("addAction").arguments(new int[] {0}),
        new InterceptedClass(actionQueueClassName, addActionMethod, "(Lorg/hibernate/action/EntityIdentityInsertAction;)V", 6144).handler("addAction").arguments(new int[] {0}),
        new InterceptedClass(actionQueueClassName, addActionMethod, "(Lorg/hibernate/action/EntityInsertAction;)V", 6144).handler("addAction").arguments(new int[] {0}),
        new InterceptedClass(actionQueueClassName, addActionMethod, "(Lorg/hibernate/action/EntityUpdateAction;)V", 6144).handler("addAction").arguments(new int[] {0}),

        // onFlushEntity
        new InterceptedClass("org/hibernate/event/def/DefaultFlushEntityEventListener", onFlushEntityMethod, "(Lorg/hibernate/event/FlushEntityEvent;)V", InterceptedClass.EXCEPTION_AS_EXIT).handler("onFlushEntity").arguments(new int[] {0}),

        // flushEverything
        new InterceptedClass("org/hibernate/event/def/AbstractFlushingEventListener", flushEverythingMethod, "(Lorg/hibernate/event/FlushEvent;)V", InterceptedClass.EXCEPTION_AS_EXIT).handler("flushEverything"),

        // saveOrUpdate (2x)
        new InterceptedClass("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144).handler(entityIsMethod).arguments(new int[] {0}),
        new InterceptedClass("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/SaveOrUpdateEvent;)V", 6144).handler(entityIsMethod).arguments(new int[] {0}),

        // addToBatch
        new InterceptedClass(batchingBatcherClassName, addToBatchMethod, "(Lorg/hibernate/jdbc/Expectation;)V", 6144).handler(addToBatchMethod),
        new InterceptedClass(batchingBatcherClassName, addToBatchMethod, "(I)V", 6144).handler(addToBatchMethod),

        // doExecuteBatch
        new InterceptedClass(batchingBatcherClassName, doExecuteBatchMethod, "(Ljava/sql/PreparedStatement;)V", 0).handler(doExecuteBatchMethod),

        // addCollection
        new InterceptedClass(persistenceContextClassName, addCollectionMethod, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;)V", 6144).handler("collectionAdd").arguments(new int[] {0}),
        new InterceptedClass(persistenceContextClassName, addCollectionMethod, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144).handler("collectionAdd").arguments(new int[] {0}),

        new InterceptedClass("org/hibernate/engine/PersistenceContext", addCollectionMethod, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;Lorg/hibernate/EntityMode;)V", 6144).handler("collectionAdd").arguments(new int[] {0}),
        new InterceptedClass("org/hibernate/engine/PersistenceContext", addCollectionMethod, "(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;", 6144).handler("collectionAdd").arguments(new int[] {0}),

        // initializeEntity
        new InterceptedClass("org/hibernate/engine/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V", 6144).handler("initializeEntity").arguments(new int[] {0}),

        // load
        new InterceptedClass("org/hibernate/loader/entity/AbstractEntityLoader", loadMethod, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", InterceptedClass.NO_RETURN_VALUE).handler(loadMethod),
        new InterceptedClass("org/hibernate/loader/entity/AbstractEntityLoader", loadMethod, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;", InterceptedClass.NO_RETURN_VALUE).handler(loadMethod),
        new InterceptedClass("org/hibernate/loader/entity/EntityLoader", loadMethod, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;", InterceptedClass.NO_RETURN_VALUE).handler(loadMethod),

        // collections

        // add(Object)
        new InterceptedClass(collectionPackageName + "PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").arguments(new int[] {0}),

        // addAll(Collection)
        new InterceptedClass(collectionPackageName + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(new int[] {0}),

        // put(Object, Object)
        new InterceptedClass(collectionPackageName + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144).handler("mapPut").arguments(new int[] {0, 1}),

        // putAll(Map)
        new InterceptedClass(collectionPackageName + "PersistentMap", "putAll", "(Ljava/util/Map;)V", 6144).handler("mapPutAll").arguments(new int[] {0}),

        // PersistentList
        // add (Object)
        new InterceptedClass(collectionPackageName + "PersistentList", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").arguments(new int[] {0}),

        // add (int, Object)
        new InterceptedClass(collectionPackageName + "PersistentList", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").arguments(new int[] {1}),

        // addAll(Collection)
        new InterceptedClass(collectionPackageName + "PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(new int[] {0}),

        // addAll(int, Collection)
        new InterceptedClass(collectionPackageName + "PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(new int[] {1}),

        // set
        new InterceptedClass(collectionPackageName + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").arguments(new int[] {1}),

        // PersistentBag
        // add (Object)
        new InterceptedClass(collectionPackageName + "PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").arguments(new int[] {0}),

        // add (int, Object)
        new InterceptedClass(collectionPackageName + "PersistentBag", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").arguments(new int[] {1}),

        // addAll(Collection)
        new InterceptedClass(collectionPackageName + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(new int[] {0}),

        // addAll(int, Collection)
        new InterceptedClass(collectionPackageName + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(new int[] {1}),

        // set
        new InterceptedClass(collectionPackageName + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").arguments(new int[] {1}),

        // PersistentIdentifierBag
        // add (Object)
        new InterceptedClass(collectionPackageName + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").arguments(new int[] {0}),

        // add (int, Object)
        new InterceptedClass(collectionPackageName + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").arguments(new int[] {1}),

        // addAll(Collection)
        new InterceptedClass(collectionPackageName + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(new int[] {0}),

        // addAll(int, Collection)
        new InterceptedClass(collectionPackageName + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(new int[] {1}),

        // set
        new InterceptedClass(collectionPackageName + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").arguments(new int[] {1}),

    };
  }

  /**
   * Always throws UnsupportedOperationException, so no caller can obtain metadata from this probe.
   */
  @Override
  public AdviceHandler getMetaData() {
    throw new UnsupportedOperationException();
  }

  /**
   * Enters the action scope through ProbeHooks only while the probe is active; the exit in
   * recordExecuteExit runs unconditionally.
   */
  public void recordExecute(Class caller, Object action) {
    if (contextImpl.isActive()) {
      ProbeHooks.enterAction();
    }
  }

  public void recordExecuteExit(Class caller) {
    ProbeHooks.exitAction();
  }

  /**
   * Opens a statement named by the method argument only if none is pending in the thread's
   * statement slot; an existing one is kept, so the first recorder in a scope wins. The exit and
   * error callbacks below call ProbeHooks.exitQuery or failQuery.
   */
  public void recordAction(int type, Class caller, Object action, String method) {
    if (contextImpl.isActive()) {
      ProbeContext.StatementSlot slot = currentContext().statementSlot;
      if (slot.statement == null) {
        slot.statement = new ProbeContext.SqlStatement(contextImpl, method, type, null);
      }
    }
  }

  public void recordActionExit(int type, Class caller) {
    ProbeHooks.exitQuery();
  }

  public void recordActionError(int type, Throwable t, Class caller) {
    ProbeHooks.failQuery();
  }

  /**
   * Gives value a new identity in the thread's identity map, replacing any earlier one; key is not
   * used.
   */
  public void recordEntityPut(Class caller, Object key, Object value) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      context.identities.put(value, ProbeHooks.newIdentity(context));
    }
  }

  /**
   * Opens a type-4 statement named by the entityName field read from entry, unless a statement is
   * already pending in the slot.
   */
  public void recordBatchEntry(Class caller, Object entry) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      ProbeContext.StatementSlot slot = context.statementSlot;
      if (slot.statement == null) {
        String method = context.accessor().resolveEntityId(entry);
        slot.statement = new ProbeContext.SqlStatement(contextImpl, method, 4, null);
      }
    }
  }

  public void recordBatchExit(Class caller) {
    ProbeHooks.exitQuery();
  }

  public void recordExecuteError(Throwable t, Class caller) {
    ProbeHooks.failQuery();
  }

  /**
   * Opens a type-2 statement for a criteria object unless one is pending. Any toString text
   * without the "CriteriaImpl(...)" form is used unchanged, and a null from the formatter yields a
   * statement with null text.
   */
  public void recordCriteria(Class caller, Object criteria) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      ProbeContext.StatementSlot slot = context.statementSlot;
      if (slot.statement == null) {
        String toStr = criteria.toString();

        // Only the wrapped form is sent through the formatter, and only the formatter's output is
        // unwrapped.
        if (toStr != null && toStr.startsWith("CriteriaImpl(") && toStr.endsWith(")")) {
          toStr = context.accessor().resolveEntityName(criteria);
          if (toStr != null && toStr.startsWith("CriteriaImpl(") && toStr.endsWith(")")) {
            // Example: for "CriteriaImpl(Order:this)" the substring runs from index 13, the prefix
            // length, to one before the end, giving "Order:this".
            toStr = toStr.substring("CriteriaImpl(".length(), toStr.length() - 1);
          }
        }
        slot.statement = new ProbeContext.SqlStatement(contextImpl, toStr, 2, null);
      }
    }
  }

  public void recordCriteriaExit(Class caller) {
    ProbeHooks.exitQuery();
  }

  public void recordBatchError(Throwable t, Class caller) {
    ProbeHooks.failQuery();
  }

  /**
   * Sets the per-thread batching flag; while it is true, recordLoadEntity skips entity tracking.
   * execution is not used.
   */
  public void enableBatching(Class caller, Object execution) {
    currentContext().batch.enabled = true;
  }

  /**
   * Clears the flag set by enableBatching, so recordLoadEntity tracks entities again.
   */
  public void disableBatching(Class caller) {
    currentContext().batch.enabled = false;
  }

  /**
   * Gives owner a fresh identity, replacing any earlier one; the collection c is not used.
   */
  public void recordCollectionEntry(Class caller, Object c, Object owner) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      context.identities.put(owner, ProbeHooks.newIdentity(context));
    }
  }

  /**
   * All elements of objects share one new identity, so a later lookup of any of them returns the
   * same one; an empty collection creates the identity but stores nothing.
   */
  public void recordCollectionEntries(Class caller, Object c, @SuppressWarnings("rawtypes") Collection objects) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      ObjectIdentity linking = ProbeHooks.newIdentity(context);
      for (Object o : objects) {
        context.identities.put(o, linking);
      }
    }
  }

  /**
   * Key and value receive the same new identity; object is not used.
   */
  public void recordPairEntries(Class caller, Object object, Object key, Object value) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      ObjectIdentity linking = ProbeHooks.newIdentity(context);
      context.identities.put(key, linking);
      context.identities.put(value, linking);
    }
  }

  /**
   * Every key and every value in tmpMap is mapped to one shared identity; object is not used, and
   * an empty tmpMap stores nothing.
   */
  public void recordMapEntries(Class caller, @SuppressWarnings("rawtypes") Map object, @SuppressWarnings("rawtypes") Map tmpMap) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      ObjectIdentity linking = ProbeHooks.newIdentity(context);
      @SuppressWarnings("rawtypes")
      Map map = context.identities;
      for (@SuppressWarnings("rawtypes") Map.Entry me : (Set<Map.Entry>) tmpMap.entrySet()) {
        map.put(me.getKey(), linking);
        map.put(me.getValue(), linking);
      }
    }
  }

  /**
   * Tracks the entity of a load event only when batching is off. trackEntity is tried with the
   * default class loader and, on IllegalArgumentException, once more with the application class
   * loader; the early return keeps a success from running twice.
   */
  public void recordLoadEntity(Class caller, Object instance, Object loadEvent) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      if (!context.batch.enabled) {
        @SuppressWarnings("hiding")
        boolean useApplicationClassLoader = false;
        try {
          trackEntity(context, loadEvent, useApplicationClassLoader);
          return;
        } catch (IllegalArgumentException e) {
          useApplicationClassLoader = true;
        }
        trackEntity(context, loadEvent, useApplicationClassLoader);
      }
    }
  }

  /**
   * Reads the event's entity field, from the saveOrUpdateEventClass type resolved against
   * loadEvent, and always assigns it a new identity, overwriting any earlier mapping, whereas
   * trackQuery reuses an existing one.
   */
  private void trackEntity(ProbeContext.ThreadContext contextlocal, Object loadEvent, boolean useApplicationClassLoader) {
    ReflectionCache cache = (ReflectionCache) contextlocal.accessor().getCache(loadEvent, useApplicationClassLoader);

    // resolveFields must run before the read, because on a new cache entityField still holds the
    // sentinel.
    resolveFields(cache, loadEvent);

    Object entity = cache.readField(useApplicationClassLoader, cache.entityField, loadEvent);

    ObjectIdentity linking = ProbeHooks.newIdentity(contextlocal);
    contextlocal.identities.put(entity, linking);
  }

  /**
   * Creates and stores a statement record for the object through trackQuery, retrying with the
   * application class loader on IllegalArgumentException; the returned record is discarded here.
   */
  public void recordFindEntity(Class caller, Object instance, Object iterateResult) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      try {
        trackQuery(context, false, iterateResult);
        return;
      } catch (IllegalArgumentException e) {
        //ignore we'll try again with the application class loader
      }
      trackQuery(context, true, iterateResult);
    }
  }

  /**
   * Reuses the record that an earlier trackQuery stored for iterateParam, or creates one; either
   * way the record is restored through ProbeControl and registered in the thread's batch under
   * iterateParam. trackQuery returns null when resolveName finds no name, and in that case null is
   * what reaches restoreRecordChecked.
   */
  public void recordIterate(Class caller, Object iterateParam) {
    if (contextImpl.isActive()) {
      ProbeContext.ThreadContext context = currentContext();
      CallRecord record = context.records.get(iterateParam);
      if (record == null) {
        try {
          record = trackQuery(context, false, iterateParam);
        } catch (IllegalArgumentException e) {
          record = trackQuery(context, true, iterateParam);
        }
      }
      ProbeContext.ThreadContext context2 = currentContext();
      ProbeContext.SqlStatement statement = (ProbeContext.SqlStatement) ProbeControl.restoreRecordChecked(contextImpl.probe(), record);
      context2.batch.register(iterateParam, statement);
    }
  }

  public void iterateExit(Class caller) {
    ProbeHooks.exitIterate(currentContext());
  }

  public void iterateError(Throwable t, Class caller) {
    ProbeHooks.failIterate();
  }

  /**
   * Enters the entity scope for entity while active; flushEvent is not used.
   */
  public void recordFlushEntity(Class caller, Object flushEvent, Object entity) {
    if (contextImpl.isActive()) {
      ProbeHooks.enterEntity(currentContext(), entity);
    }
  }

  /**
   * Same as recordCascade, except that the third argument to enterCascade is null rather than
   * false.
   */
  public void recordFilter(Class caller, Object entityName) {
    if (contextImpl.isActive()) {
      ProbeHooks.enterCascade(currentContext(), entityName, null);
    }
  }

  public void recordCascade(Class caller, Object entityName) {
    if (contextImpl.isActive()) {
      ProbeHooks.enterCascade(currentContext(), entityName, false);
    }
  }

  /**
   * Calls exitFlush and then clears both flush flags; the error path below clears the flags
   * without calling exitFlush.
   */
  public void recordFlushExit(Class caller) {
    ProbeContext.ThreadContext context = currentContext();
    ProbeHooks.exitFlush(context);
    context.flush.set(false, false);
  }

  public void recordFlushError(Throwable t, Class caller) {
    currentContext().flush.set(false, false);
  }

  /**
   * Names a statement after getQueryString on the action, only while active and only when the slot
   * is empty.
   */
  public void recordEntityAction(int type, Class caller, Object action) {
    if (contextImpl.isActive()) {
      trackAction(type, action);
    }
  }

  protected void trackAction(int type, Object action) {
    ProbeContext.ThreadContext context = currentContext();
    ProbeContext.StatementSlot slot = context.statementSlot;
    // A pending statement is never replaced, so the reflective call is skipped when one already
    // exists.
    if (slot.statement == null) {
      ContextAccessor accessor = context.accessor();
      slot.statement = new ProbeContext.SqlStatement(contextImpl, accessor.resolveQueryString(action), type, null);
    }
  }

  public void recordStatementExit(int type, Class caller) {
    ProbeHooks.exitQuery();
  }

  public void recordStatementError(int type, Throwable t, Class caller) {
    ProbeHooks.failQuery();
  }

  public void cascadeExit(Class caller) {
    ProbeHooks.exitCascade();
  }

  /**
   * Enters the entity scope for the result of getEntity on loadEvent. Any Throwable from that
   * lookup goes to ProbeControl.handleThrowable, and enterEntity still runs, with a null entity;
   * detachedEntity is not used.
   */
  public void recordDetachedEntity(Class caller, Object detachedEntity, Object loadEvent) {
    if (contextImpl.isActive()) {
      Object entity = null;
      ProbeContext.ThreadContext context = currentContext();
      ContextAccessor accessor = context.accessor();
      try {
        entity = accessor.resolveEntity(loadEvent);
      } catch (Throwable e) {
        ProbeControl.handleThrowable(e);
      }
      ProbeHooks.enterEntity(context, entity);
    }
  }

  public void detachedExit(Class caller) {
    ProbeHooks.exitCascade();
  }

  /**
   * Returns the thread's accessor, typed as the generic resolver.
   */
  protected EntityNameResolver<?> getCacheAccessor(ProbeContext.ThreadContext context) {
    return context.accessor();
  }

  /**
   * Builds an activated statement for an action object, named by resolveName, and stores it in the
   * thread's records keyed by that object; when no name is found it stores nothing and returns
   * null. The identity depends on classifyAction and the class name: a delete gets a new one, a
   * collection action shares its collection's identity, and any other named action shares the
   * identity of its instance field, stored on first sight. Example: two EntityUpdateAction objects
   * for one instance both find it in identities and carry one identity.
   */
  private CallRecord trackQuery(ProbeContext.ThreadContext contextlocal, boolean useApplicationClassLoader, Object iterateParam) {
    String cName = iterateParam.getClass().getName();
    ReflectionCache cache = (ReflectionCache) contextlocal.accessor().getCache(iterateParam, useApplicationClassLoader);

    String queryName = resolveName(useApplicationClassLoader, cache, iterateParam);
    if (queryName != null) {
      ObjectIdentity linking = null;

      int type = classifyAction(cName);
      if (type == 5) {
        // deletes get a fresh identity
        linking = ProbeHooks.newIdentity(contextlocal);
      } else if (cName.contains("Collection")) {
        Object obj = null;

        if (cache.collectionField != null) {
          obj = cache.readField(useApplicationClassLoader, cache.collectionField, iterateParam);
        } else if (cName.contains("Recreate") && cache.collectionRecreateField != null) {
          obj = cache.readField(useApplicationClassLoader, cache.collectionRecreateField, iterateParam);
        } else if (cName.contains("Update") && cache.collectionUpdateField != null) {
          obj = cache.readField(useApplicationClassLoader, cache.collectionUpdateField, iterateParam);
        }

        if (obj != null) {
          linking = contextlocal.identities.get(obj);
          if (linking == null) {
            linking = ProbeHooks.newIdentity(contextlocal);
            contextlocal.identities.put(obj, linking);
          }
        }
      } else {
        //
        // link by instance so that statements on the same object share an identity
        //
        Object inst = cache.readField(useApplicationClassLoader, cache.instanceField, iterateParam);

        linking = contextlocal.identities.get(inst);
        if (linking == null) {
          linking = ProbeHooks.newIdentity(contextlocal);
          contextlocal.identities.put(inst, linking);
        }
      }

      // A collection action whose collection could not be read still gets an identity, but a fresh
      // one that is not stored in the map.
      if (linking == null) {
        linking = ProbeHooks.newIdentity(contextlocal);
      }

      ProbeContext.SqlStatement statement = new ProbeContext.SqlStatement(contextImpl, queryName, type, linking);
      statement.activate();
      // Storing under iterateParam lets recordIterate find the record later without repeating the
      // reflection.
      contextlocal.records.put(iterateParam, statement);
      return statement;
    }
    return null;
  }
  
  /**
   * Returns the entityName field for entity actions, the collectionRole field for collection
   * actions, and null otherwise. On a class loader mismatch it throws IllegalArgumentException,
   * which the callers' retries rely on; with useApplicationClassLoader true this method throws
   * nothing of its own, so a retry ends. When entityActionClass was found, only its loader is
   * compared; collectionActionClass is compared only when entityActionClass is null.
   */
  String resolveName(boolean useApplicationClassLoader, ReflectionCache cache, Object iterateParam) {
    resolveFields(cache, iterateParam);

    //
    // entity actions are named by their entity name, collection actions by their collection role
    //
    if (cache.entityActionClass != null && cache.entityActionClass.isInstance(iterateParam)) {
      return (String) cache.readField(useApplicationClassLoader, cache.entityNameField, iterateParam);
    } else if (cache.collectionActionClass != null && cache.collectionActionClass.isInstance(iterateParam)) {
      return (String) cache.readField(useApplicationClassLoader, cache.collectionRoleField, iterateParam);
    } else {
      //
      // unknown object: a class loader mismatch makes the caller retry with the other class loader
      //
      if (!useApplicationClassLoader && cache.entityActionClass != null) {
        if (cache.entityActionClass.getClassLoader() != iterateParam.getClass().getClassLoader()) {
          throw new IllegalArgumentException();
        }
      } else if (!useApplicationClassLoader && cache.collectionActionClass != null) {
        if (cache.collectionActionClass.getClassLoader() != iterateParam.getClass().getClassLoader()) {
          throw new IllegalArgumentException();
        }
      }
    }
    return null;
  }
  

  /**
   * Maps an action class name to a statement type code by suffix; unknown names give 0. Recreate
   * and update collection actions share 9, and both insert variants share 6. Example:
   * "org.hibernate.action.EntityDeleteAction" gives 5, the one code trackQuery handles separately.
   */
  static int classifyAction(String cName) {
    if (cName.endsWith("CollectionRecreateAction")) {
      return 9;
    } else if (cName.endsWith("CollectionRemoveAction")) {
      return 8;
    } else if (cName.endsWith("CollectionUpdateAction")) {
      return 9;
    } else if (cName.endsWith("EntityDeleteAction")) {
      return 5;
    } else if (cName.endsWith("EntityIdentityInsertAction")) {
      return 6;
    } else if (cName.endsWith("EntityInsertAction")) {
      return 6;
    } else if (cName.endsWith("EntityUpdateAction")) {
      return 7;
    }
    return 0;
  }

  /**
   * Fills all action and event members of the cache in one pass, from classes found relative to
   * iterateParam. entityNameField is assigned last and serves as the guard, so once it leaves the
   * sentinel the pass does not run again for this cache. collectionRoleField, collectionField,
   * instanceField and entityNameField come from the resolved base classes, and the update and
   * recreate collection fields come from the concrete subclasses.
   */
  void resolveFields(ReflectionCache cache, Object iterateParam) {
    if (cache.entityNameField == MemberAccessBase.UNRESOLVED_FIELD) {
      // cache the reflection stuff
      cache.entityField = ReflectionHelper.findFieldOf(ReflectionHelper.findClassFromObject(iterateParam, saveOrUpdateEventClass()), "entity").field;
      // Every class resolved here depends on actionPackage(), so a subclass that changes the
      // prefix changes all of them.
      cache.collectionActionClass = ReflectionHelper.findClassFromObject(iterateParam, actionPackage() + "CollectionAction").type;
      cache.collectionRoleField = ReflectionHelper.findField(cache.collectionActionClass, "collectionRole").field;
      cache.collectionField = ReflectionHelper.findField(cache.collectionActionClass, "collection").field;
      cache.collectionUpdateField = ReflectionHelper.findFieldOf(ReflectionHelper.findClassFromObject(iterateParam, actionPackage() + "CollectionUpdateAction"), "collection").field;
      cache.collectionRecreateField = ReflectionHelper.findFieldOf(ReflectionHelper.findClassFromObject(iterateParam, actionPackage() + "CollectionRecreateAction"), "collection").field;
      cache.entityActionClass = ReflectionHelper.findClassFromObject(iterateParam, actionPackage() + "EntityAction").type;
      cache.instanceField = ReflectionHelper.findField(cache.entityActionClass, "instance").field;
      cache.entityNameField = ReflectionHelper.findField(cache.entityActionClass, "entityName").field;
    }
  }
}
