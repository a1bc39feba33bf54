/*
 * Hooks an annotation processor into KSP. The provider builds a Processor from the environment's
 * code generator and logger. On each processing round, the Processor collects every symbol
 * annotated with ContextInject and hands the valid class declarations to
 * ContextInjectProxyClassGenerator, which writes the proxy sources. It returns the invalid symbols
 * so KSP defers them.
 */
package com.dordalia.contextPlugin.compiler.ksp

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.validate
import com.dordalia.contextPlugin.annotation.ContextInject

class ContextInjectProvider : SymbolProcessorProvider {

    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return Processor(environment.codeGenerator, environment.logger)
    }

    class Processor(
        private val codeGenerator: CodeGenerator,
        private val logger: KSPLogger
    ) : SymbolProcessor {

        override fun process(resolver: Resolver): List<KSAnnotated> {
            // This warning is logged on every round the processor runs, so it can appear more than
            // once per build.
            logger.warn("-------- ContextInjectProvider.Processor --------")
            // The non-null assertion holds because ContextInject is a named class, and only
            // anonymous or local classes lack a qualified name.
            val qualifiedName = ContextInject::class.qualifiedName!!
            val symbols: Sequence<KSAnnotated> = resolver.getSymbolsWithAnnotation(qualifiedName)
            val ret: List<KSAnnotated> = symbols.filter { !it.validate() }.toList()

            // Only valid annotated classes get proxies; annotated functions or properties are
            // dropped, and the symbols returned above get theirs in a later round.
            val targetSymbols: List<KSClassDeclaration> = symbols
                .filter { it is KSClassDeclaration && it.validate() }
                .map { it as KSClassDeclaration }
                .toList()
            ContextInjectProxyClassGenerator.generate(codeGenerator, logger, targetSymbols)
            return ret
        }

    }

}
