#!/bin/sh
# Called by pom.xml with Capacitor's src/main: unpacks the AARs that it copied into target/aar, puts
# their classes on the class path, then links the app's resources with Capacitor's and theirs. R is
# written for Capacitor and the AAR packages; the app's own R is src/main/java/com/solverex/display/R.java,
# its ids fixed by public.xml.
set -e
cap=$1
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
  mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "../../../$aar" && cd ../../classes && jar xf "../../${aar%.aar}/classes.jar")
done
# aapt 1 reads no <id name="x"/>
find target/aar -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res $(for res in target/aar/*/res; do echo "-S $res"; done) \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -A $cap/assets \
  -F target/resources.ap_ -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(sed -n 's/.* package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | paste -sd: -)"
