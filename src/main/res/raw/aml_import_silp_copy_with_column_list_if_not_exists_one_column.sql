INSERT INTO main.${tableName} (${insertColumnList}) SELECT ${columnList} FROM ${dbAlias}.${tableName}
	WHERE ${firstColumnSrc} NOT IN (SELECT ${firstColumnDst} FROM main.${tableName});
