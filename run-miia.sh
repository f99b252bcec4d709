#!/usr/bin/env bash
# Starts MiiA under Robolectric and hands it each argument as a heard phrase (see README.md).
cd "$(dirname "$0")" || exit 1
MIIA_PHRASES="$(printf '%s\n' "$@")" exec mvn -B -q test -Dtest=MiiaConsole -Dsurefire.failIfNoSpecifiedTests=false
