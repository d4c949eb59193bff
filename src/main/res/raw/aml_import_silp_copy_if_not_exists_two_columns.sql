INSERT INTO main.${tableName} (${insertColumnList}) SELECT ${selctColumnList} FROM ${dbAlias}.${tableName} src
	WHERE NOT EXISTS (SELECT 1 FROM main.${tableName} d WHERE d.${firstColumnName} = src.${firstColumnName}
		AND d.${secondColumnName} = src.${secondColumnName});
