/*
 * Stand-in for the host platform's operation service: runs an operation of an entity as its metadata
 * declares it. Plug-ins' onPreparePropertys and onAddValidators, the validators (a row with an error
 * goes no further; a fatal error, or no row left, stops the operation), then in a transaction beforeExecuteOperationTransaction, beginOperationTransaction, the
 * operation's own work by its type (save, submit and audit store the rows, delete removes them, disable
 * and enable set the use state "enable" to "0" or "1" and store the rows) and
 * endOperationTransaction; an exception there puts the store back. Then afterExecuteOperationTransaction.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        MainEntityType.Operation operation = type == null ? null : type.getOperation(operationKey);
        if (operation == null) {
            result.setMessage("no operation " + operationKey + " on " + entityNumber);
            return result;
        }
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        if (operation.plugins != null) {
            operation.plugins.forEach(name -> plugIns.add(newInstance(name)));
        }
        if (operation.validators != null) {
            operation.validators.forEach(name -> validators.add(newInstance(name)));
        }
        plugIns.forEach(plugIn -> plugIn.initialize(operateOption));
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs addValidatorsArgs = new AddValidatorsEventArgs(validators);
        plugIns.forEach(plugIn -> plugIn.onAddValidators(addValidatorsArgs));

        ExtendedDataEntity[] extendedDataEntities = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extendedDataEntities[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        for (AbstractValidator validator : validators) {
            validator.initialize(entityNumber, operationKey, operateOption, extendedDataEntities);
            validator.validate();
            result.getAllErrorInfo().addAll(validator.getErrors());
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            int index = i;
            if (result.getAllErrorInfo().stream().noneMatch(error -> error.getDataEntityIndex() == index && "Error".equals(error.getLevel()))) {
                passed.add(dataEntities[i]);
            }
        }
        boolean failed = result.getAllErrorInfo().stream().anyMatch(error -> !"Warning".equals(error.getLevel()));
        if (passed.isEmpty() && dataEntities.length > 0 || result.getAllErrorInfo().stream().anyMatch(error -> "FatalError".equals(error.getLevel()))) {
            result.setMessage("validation failed");
            return result;
        }
        DynamicObject[] rows = passed.toArray(new DynamicObject[0]);

        Object[] snapshot = DataStore.snapshot();
        try {
            plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, rows)));
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, rows)));
            if ("delete".equals(operation.type)) {
                for (DynamicObject row : rows) {
                    DataStore.delete(entityNumber, row.getPkValue());
                }
            } else if ("save".equals(operation.type) || "submit".equals(operation.type) || "audit".equals(operation.type)) {
                for (DynamicObject row : rows) {
                    DataStore.save(row);
                }
            } else if ("disable".equals(operation.type) || "enable".equals(operation.type)) {
                for (DynamicObject row : rows) {
                    row.set("enable", "enable".equals(operation.type) ? "1" : "0");
                    DataStore.save(row);
                }
            }
            plugIns.forEach(plugIn -> plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, rows)));
        } catch (RuntimeException e) {
            // The store is put back here, but no plug-in's rollbackOperation is called, which the
            // platform does when an operation's transaction rolls back.
            DataStore.restore(snapshot);
            result.setMessage(messageOf(e));
            return result;
        }
        try {
            plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, rows)));
        } catch (RuntimeException e) {
            result.setMessage(messageOf(e));
            return result;
        }
        result.setSuccess(!failed);
        result.setMessage(failed ? "validation failed for some rows" : null);
        return result;
    }

    private static String messageOf(RuntimeException e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
