#!/usr/bin/env bash
# Runs a transformation evaluator jar built by milerix.Babel.Driver.DriverUtils (IW_HOME from the environment):
# exec_transformations.sh <driver memory MB> <evaluator jar> <datamodel table id> <job id>
exec java -Xmx"$1"m -jar "$2" "$3" "$4"
